package ru.miriza.app.weather

/** Сервер погоды не ответил: запрос не дошёл (нет сети, VPN и т. п.). */
class NoConnection : Exception()
