package ru.miriza.app.api

import kotlinx.serialization.Serializable

/** Данные текущего пользователя: тариф, статус доступа и лимиты анализов. */
@Serializable
data class MeDto(
    val email: String = "",
    val plan: PlanDto = PlanDto(),
    val status: String = "",
    val statusText: String = "",
    val canAnalyze: Boolean = false,
    val denyCode: String? = null,
    val denyMessage: String? = null,
    val paidUntil: String? = null,
    val usedThisMonth: Int = 0,
    val monthlyLimit: Int = 0,
    val usedToday: Int = 0,
    val dailyLimit: Int = 0,
    val periodEnd: String = "",
    val isTrial: Boolean = false,
    val trialUsed: Int = 0,
    val trialLimit: Int = 0,
    val isStaff: Boolean = false,
) {
    /** Сколько пробных анализов осталось (не меньше 0). */
    val trialLeft: Int get() = (trialLimit - trialUsed).coerceAtLeast(0)
}
