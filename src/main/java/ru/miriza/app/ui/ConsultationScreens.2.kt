package ru.miriza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import ru.miriza.app.AppGraph
import ru.miriza.app.core.Consultation

// Top-bar actions of the consultation screen: save while editing, otherwise share the text.
@Composable
private fun RowScope.ConsultationScreenActions(
    graph: AppGraph,
    text: String,
    consultation: Consultation,
    textState: MutableState<String>,
    editingState: MutableState<Boolean>,
    focusManager: FocusManager
) {
    if (isEditing(editingState)) {
        IosBarButton(
            text = "Готово",
            prominent = true,
            onClick = remember(graph, text, textState, focusManager) {
                {
                    // Reads the state when tapped rather than when remembered, so the save
                    // includes edits made after this lambda was created, and the remember keys
                    // need not change on each keystroke.
                    graph.repo.setText(text, consultationText(textState))
                    focusManager.clearFocus()
                }
            }
        )
    } else {
        IosBarButton(
            text = "Поделиться",
            enabled = consultationText(textState).isNotBlank(),
            onClick = remember(graph, consultation, textState) {
                {
                    // The title uses the consultation's creation time, so every share of one
                    // consultation gets the same title. The body is read from the state at tap
                    // time.
                    graph.platform.shareText(
                        title = "Консультация ${graph.platform.formatDateTime(consultation.createdAt)}",
                        text = consultationText(textState)
                    )
                }
            }
        )
    }
}
