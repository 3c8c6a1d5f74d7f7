package ru.miriza.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Лёгкий роутер поверх back-стека (Screen). */
class Navigator {
    /**
     * Starts at Home; back and backTo never pop the last entry, so current always has a screen.
     */
    private val _stack = mutableStateListOf<Screen>(Screen.Home)
    val stack: SnapshotStateList<Screen> get() = _stack
    val current: Screen get() = _stack.last()

    fun go(screen: Screen) { _stack.add(screen) }

    /** Заменить текущий экран. */
    fun replace(screen: Screen) { _stack[_stack.lastIndex] = screen }

    /** Возвращает true, если вернулись назад; false — уже на корне. */
    fun back(): Boolean {
        if (_stack.size <= 1) return false
        _stack.removeAt(_stack.lastIndex)
        return true
    }

    /** Сбросить стек до экрана, удовлетворяющего предикату (иначе до корня). */
    fun backTo(predicate: (Screen) -> Boolean) {
        // A matching screen stays on top; with no match, popping stops at the root.
        while (_stack.size > 1 && !predicate(_stack.last())) _stack.removeAt(_stack.lastIndex)
    }
}
