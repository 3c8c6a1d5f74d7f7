package ru.miriza.app.report

private fun StringBuilder.reportV2ToPlainTextHead(text: String) {
    // Separates sections, except at the start, so output never begins with a blank line.
    if (isNotEmpty()) append('\n')
    append(text.uppercase()).append('\n')
}

private fun StringBuilder.reportV2ToPlainTextSub(text: String) {
    append(text).append(":\n")
}

private fun StringBuilder.reportV2ToPlainTextLine(
    text: String,
    label: String = "",
    explanation: String = "",
    source: String = "",
    marker: String = "•",
) {
    // Blank text drops the whole entry, including its explanation.
    if (text.isBlank()) return
    append(marker).append(' ')
    if (label.isNotBlank()) append(label).append(" · ")
    append(text)
    if (source.isNotBlank()) append(" [").append(source).append(']')
    append('\n')
    // Blank explanation lines are skipped.
    explanation.lines().filter { it.isNotBlank() }.forEach { line ->
        append("   ").append(line).append('\n')
    }
}
