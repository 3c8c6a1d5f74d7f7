package ru.miriza.app.pipeline

/** The structured form of the memo: header fields, sections and the clinic contact block. */
class MemoDocument(
    val clinicName: String,
    val date: String,
    val patient: String,
    val doctor: String,
    val sections: List<MemoSection>,
    val contacts: List<String>,
) {
    /**
     * These are fixed texts shared by every memo. Every instance gets the same title and
     * disclaimer, whatever its fields hold.
     */
    companion object {
        const val TITLE = "ПАМЯТКА ПОСЛЕ КОНСУЛЬТАЦИИ"

        /** Fixed note about the informational nature of the stated cost. */
        const val DISCLAIMER =
            "Стоимость указана по итогам консультации и носит информационный характер. " +
            "Окончательная стоимость и объём работ фиксируются в плане лечения и договоре.\n" +
            "Памятка не заменяет консультацию врача."
    }
}
