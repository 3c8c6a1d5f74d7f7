package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * Состояние AI-конвейера сеанса: транскрипт, деперсонализация, версии
 * протокола, результаты проверки, коммуникации и метрик, дополнение и
 * отложенные задачи.
 */
@Serializable
data class AiPipeline(
    /** Транскрипт сеанса по репликам. */
    val transcript: List<AiLine> = emptyList(),
    /** Словарь деперсонализации: метка -> исходное значение. Пуст, пока
     *  деперсонализация не выполнялась. */
    val deidMap: Map<String, String> = emptyMap(),
    /** Версии протокола; актуальная — с наибольшим номером. */
    val protocolVersions: List<ProtocolVersion> = emptyList(),
    /** JSON-результат проверки протокола. */
    val verification: String = "",
    /** Номер версии протокола (ProtocolVersion.version), к которой относится
     *  [verification]; 0 — если поле отсутствовало. */
    val verificationVersion: Int = 0,
    /** Ошибка проверки; пусто, если ошибки не было. */
    val verificationError: String = "",
    /** Индексы расхождений, помеченных как устранённые. */
    val resolvedOmissions: List<Int> = emptyList(),
    /** JSON-текст коммуникации. */
    val communication: String = "",
    /** JSON-текст метрик; пусто — ещё не считались. */
    val metrics: String = "",
    /** Ошибка генерации коммуникации/метрик. */
    val communicationError: String = "",
    /** Дополнение протокола; null — отсутствует. */
    val memo: MemoState? = null,
    val followUps: List<FollowUp> = emptyList()
) {
    /**
     * Chooses by the highest version number, not by list position, so versions may be stored in
     * any order. If two share the top number, the earlier one in the list wins. Null when there
     * are no versions.
     */
    val latest: ProtocolVersion? get() = protocolVersions.maxByOrNull { it.version }

    /** Последняя версия протокола, помеченная approved. */
    val latestApproved: ProtocolVersion?
        get() = protocolVersions.filter { it.approved }.maxByOrNull { it.version }

    /**
     * Returns the first follow-up of this kind whose status is exactly "pending". Later matches
     * are ignored, and null means there is none.
     */
    fun pending(kind: String): FollowUp? =
        followUps.firstOrNull { it.kind == kind && it.status == "pending" }

    /**
     * Same lookup as pending, but for the status "failed".
     */
    fun failed(kind: String): FollowUp? =
        followUps.firstOrNull { it.kind == kind && it.status == "failed" }
}
