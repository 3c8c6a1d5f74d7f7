package ru.miriza.app.report

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject
import ru.miriza.app.ui.IosText

private val V2_ORDER = listOf(
    "summary", "clinical_picture", "objective_findings", "treatment_options", "treatment_plan",
    "recommendations", "outcomes", "patient_questions", "risk_flags", "consultation_quality"
)

@Composable
fun ReportCardsV2(root: JsonObject) {
    // Known sections in fixed order, then any other keys; anamnesis gaps always get their own card at the end
    val keys = V2_ORDER + root.keys.filter { it !in V2_ORDER && it != "anamnesis_gaps" }
    keys.forEach { key ->
        val el = root[key] ?: return@forEach
        if (isEmpty(el)) return@forEach
        // Keys without a V2 title fall back to the shared title lookup.
        val title = V2_TITLES[key] ?: ReportTitles.title(key)
        // Object sections show no card when the value is not a JsonObject or its content check
        // fails; consultation_quality and unlisted keys use the generic renderer.
        when (key) {
            "summary" ->
                ReportCard(title) { IosText(txt(el), style = cardText) }
            "clinical_picture" ->
                (el as? JsonObject)?.let { if (hasClinical(it)) ReportCard(title) { ClinicalPicture(it) } }
            "objective_findings" ->
                ReportCard(title) { objects(el).forEach { Item(txt(it, "finding"), txt(it, "teeth")) } }
            "treatment_options" ->
                ReportCard(title) { ContentForElement(el) }
            "treatment_plan" ->
                (el as? JsonObject)?.let { if (objects(it["steps"]).isNotEmpty()) ReportCard(title) { TreatmentPlan(it) } }
            "recommendations" ->
                (el as? JsonObject)?.let { ReportCard(title) { Recommendations(it) } }
            "outcomes" ->
                (el as? JsonObject)?.let { if (hasOutcomes(it)) ReportCard(title) { Outcomes(it) } }
            "patient_questions" ->
                ReportCard(title) { ContentForElement(el) }
            "risk_flags" ->
                ReportCard(title) { ContentForElement(el) }
            else ->
                ReportCard(title) { ContentForElement(el) }
        }
    }
    // Drawn even when root has no anamnesis_gaps key; getValue throws if V2_TITLES has no entry
    // for it.
    ReportCard(V2_TITLES.getValue("anamnesis_gaps"), orange = true) {
        AnamnesisGapsContent(root)
    }
}
