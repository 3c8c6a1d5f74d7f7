/*
 * Stand-in for the geocoding service behind the app's server (GET /v1/weather/geocode, read by
 * weather/WeatherService.searchCity): a small table of cities searched by a case-insensitive prefix.
 */
package ru.miriza.stub

/** One row of the city table, answered as {"name","admin1","country","latitude","longitude"}. */
internal class StubCity(val name: String, val admin1: String, val country: String, val latitude: Double, val longitude: Double)

internal object StubCities {
    private const val RU = "Россия"

    /** Larger cities first: that is the order of the answers. */
    private val TABLE = listOf(
        StubCity("Москва", "Москва", RU, 55.7558, 37.6173),
        StubCity("Санкт-Петербург", "Санкт-Петербург", RU, 59.9386, 30.3141),
        StubCity("Новосибирск", "Новосибирская область", RU, 55.0084, 82.9357),
        StubCity("Екатеринбург", "Свердловская область", RU, 56.8389, 60.6057),
        StubCity("Казань", "Татарстан", RU, 55.7963, 49.1088),
        StubCity("Нижний Новгород", "Нижегородская область", RU, 56.3269, 44.0059),
        StubCity("Челябинск", "Челябинская область", RU, 55.1644, 61.4368),
        StubCity("Самара", "Самарская область", RU, 53.1959, 50.1002),
        StubCity("Омск", "Омская область", RU, 54.9885, 73.3242),
        StubCity("Ростов-на-Дону", "Ростовская область", RU, 47.2357, 39.7015),
        StubCity("Уфа", "Башкортостан", RU, 54.7388, 55.9721),
        StubCity("Красноярск", "Красноярский край", RU, 56.0153, 92.8932),
        StubCity("Пермь", "Пермский край", RU, 58.0105, 56.2502),
        StubCity("Воронеж", "Воронежская область", RU, 51.6720, 39.1843),
        StubCity("Волгоград", "Волгоградская область", RU, 48.7080, 44.5133),
        StubCity("Краснодар", "Краснодарский край", RU, 45.0355, 38.9753),
        StubCity("Саратов", "Саратовская область", RU, 51.5331, 46.0342),
        StubCity("Тюмень", "Тюменская область", RU, 57.1522, 65.5272),
        StubCity("Иркутск", "Иркутская область", RU, 52.2978, 104.2964),
        StubCity("Хабаровск", "Хабаровский край", RU, 48.4802, 135.0719),
        StubCity("Ярославль", "Ярославская область", RU, 57.6261, 39.8845),
        StubCity("Владивосток", "Приморский край", RU, 43.1155, 131.8855),
        StubCity("Калининград", "Калининградская область", RU, 54.7104, 20.4522),
        StubCity("Киров", "Кировская область", RU, 58.6035, 49.6680),
        StubCity("Сочи", "Краснодарский край", RU, 43.5855, 39.7231),
        StubCity("Мурманск", "Мурманская область", RU, 68.9585, 33.0827),
        StubCity("Архангельск", "Архангельская область", RU, 64.5393, 40.5187),
        StubCity("Петрозаводск", "Карелия", RU, 61.7849, 34.3469),
        StubCity("Великий Новгород", "Новгородская область", RU, 58.5215, 31.2755),
        StubCity("Псков", "Псковская область", RU, 57.8136, 28.3496),
        StubCity("Кировск", "Ленинградская область", RU, 59.8750, 30.9950),
        StubCity("Кировск", "Мурманская область", RU, 67.6150, 33.6630),
        StubCity("Минск", "Минск", "Беларусь", 53.9045, 27.5615),
        StubCity("Алматы", "Алматы", "Казахстан", 43.2389, 76.8897),
        StubCity("Ереван", "Ереван", "Армения", 40.1872, 44.5152),
    )

    private fun norm(s: String) = s.trim().lowercase().replace('ё', 'е')

    /** Cities whose name, or a word of it ("Новгород", "Петербург"), starts with [query]; at most ten. */
    fun search(query: String): List<StubCity> {
        val q = norm(query)
        if (q.isEmpty()) return emptyList()
        return TABLE.filter { c -> norm(c.name).split(' ', '-').plus(norm(c.name)).any { it.startsWith(q) } }.take(10)
    }
}
