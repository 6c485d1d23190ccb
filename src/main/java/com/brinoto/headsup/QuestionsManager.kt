/*
 * Serves random words from one category of the guessing game that have not been shown yet, and
 * remembers across sessions which ones were shown. On construction the category number picks a
 * string array from the app resources. The indices already shown, kept in shared preferences, are
 * then removed from a map of index to word. Each generateQuestion call takes a random remaining
 * index, appends it to the watched list, writes that list back to preferences and drops it from
 * the map. Once as many indices were shown as the array holds, the watched list is emptied and the
 * whole array is loaded again.
 */
package com.brinoto.headsup

import android.content.res.Resources
import java.util.Random

/**
 * mode is the category number. Values 1 to 34 each select their own array and preference key
 * prefix. Any other value gets the array and prefix of category 1, while its watched count is
 * still stored under its own number.
 */
class QuestionsManager(private val mode: Int) {
    private val questions = mutableMapOf<Int, String>() // Наборы вопросов
    private val watchedKeys = mutableListOf<Int>() // Номера просмотренных вопросов
    private var currentQuestionKey = -1 // Номер текущего вопроса
    /**
     * Prefix of the preference keys that hold watched indices, one key per position, set by
     * getQuestions from the category; for category 4 the entries are ANIMALS_WATCHED_KEY0,
     * ANIMALS_WATCHED_KEY1 and so on.
     */
    private var catIndividualWatchedKey = ""
    /**
     * Length of the whole category array, not of the remaining map. generateQuestion compares the
     * watched count against it to tell that every word was shown. It stays 0 when resources were
     * unavailable.
     */
    private var fullCategorySize = 0

    init {
        // Loading happens here, so MainActivity.activity and MainActivity.sPref must be set before
        // construction; without resources the map stays empty.
        resetQuestions()
    }

    // Перезагружаем набор вопросов
    private fun resetQuestions() {
        // Загрузка вопросов
        questions.clear()
        questions.putAll(getQuestions())
    }

    // Наборы вопросов
    private fun getQuestions(): MutableMap<Int, String> {
        val listQuestions = mutableMapOf<Int, String>()
        val classicQuestions: Array<String>?
        //Находим категорию по номеру из аргумента
        val res: Resources? = MainActivity.activity?.resources
        // Without an activity there are no resources: the category array is null, its size counts
        // as 0 and no words are loaded.
        if (res != null) {
            when (mode) {
                1 -> {
                    classicQuestions = res.getStringArray(R.array.multgeroi)
                    catIndividualWatchedKey = "MULT_H_WATCHED_KEY"
                }
                2 -> {
                    classicQuestions = res.getStringArray(R.array.pantomime)
                    catIndividualWatchedKey = "PANTOMIME_WATCHED_KEY"
                }
                3 -> {
                    classicQuestions = res.getStringArray(R.array.sounds)
                    catIndividualWatchedKey = "SOUNDS_WATCHED_KEY"
                }
                4 -> {
                    classicQuestions = res.getStringArray(R.array.animals)
                    catIndividualWatchedKey = "ANIMALS_WATCHED_KEY"
                }
                5 -> {
                    classicQuestions = res.getStringArray(R.array.activities)
                    catIndividualWatchedKey = "ACTIVITIES_WATCHED_KEY"
                }
                6 -> {
                    classicQuestions = res.getStringArray(R.array.celebrities)
                    catIndividualWatchedKey = "CELEBRITIES_WATCHED_KEY"
                }
                7 -> {
                    classicQuestions = res.getStringArray(R.array.brands)
                    catIndividualWatchedKey = "BRAND_WATCHED_KEY"
                }
                8 -> {
                    classicQuestions = res.getStringArray(R.array.wardrobe)
                    catIndividualWatchedKey = "WARDROBE_WATCHED_KEY"
                }
                9 -> {
                    classicQuestions = res.getStringArray(R.array.countries)
                    catIndividualWatchedKey = "COUNTRIES_WATCHED_KEY"
                }
                10 -> {
                    classicQuestions = res.getStringArray(R.array.food)
                    catIndividualWatchedKey = "FOOD_WATCHED_KEY"
                }
                11 -> {
                    classicQuestions = res.getStringArray(R.array.leisure)
                    catIndividualWatchedKey = "LEISURE_WATCHED_KEY"
                }
                12 -> {
                    classicQuestions = res.getStringArray(R.array.cinema)
                    catIndividualWatchedKey = "CINEMA_WATCHED_KEY"
                }
                13 -> {
                    classicQuestions = res.getStringArray(R.array.music)
                    catIndividualWatchedKey = "MUSIC_WATCHED_KEY"
                }
                14 -> {
                    classicQuestions = res.getStringArray(R.array.videobloggers)
                    catIndividualWatchedKey = "BLOGGERS_WATCHED_KEY"
                }
                15 -> {
                    classicQuestions = res.getStringArray(R.array.what_doing)
                    catIndividualWatchedKey = "WHAT_DOING_WATCHED_KEY"
                }
                16 -> {
                    classicQuestions = res.getStringArray(R.array.got)
                    catIndividualWatchedKey = "GOT_WATCHED_KEY"
                }
                17 -> {
                    classicQuestions = res.getStringArray(R.array.lotr)
                    catIndividualWatchedKey = "LOTR_WATCHED_KEY"
                }
                18 -> {
                    classicQuestions = res.getStringArray(R.array.s_wars)
                    catIndividualWatchedKey = "SWARS_WATCHED_KEY"
                }
                19 -> {
                    classicQuestions = res.getStringArray(R.array.tv_shows)
                    catIndividualWatchedKey = "TV_SHOWS_WATCHED_KEY"
                }
                20 -> {
                    classicQuestions = res.getStringArray(R.array.mobile_games)
                    catIndividualWatchedKey = "MOBILE_GAMES_WATCHED_KEY"
                }
                21 -> {
                    classicQuestions = res.getStringArray(R.array.video_games)
                    catIndividualWatchedKey = "VIDEO_GAMES_WATCHED_KEY"
                }
                22 -> {
                    classicQuestions = res.getStringArray(R.array.wrestling)
                    catIndividualWatchedKey = "WRESTLERS_WATCHED_KEY"
                }
                23 -> {
                    classicQuestions = res.getStringArray(R.array.comic)
                    catIndividualWatchedKey = "COMIC_WATCHED_KEY"
                }
                24 -> {
                    classicQuestions = res.getStringArray(R.array.potter)
                    catIndividualWatchedKey = "POTTER_WATCHED_KEY"
                }
                25 -> {
                    classicQuestions = res.getStringArray(R.array.personalities)
                    catIndividualWatchedKey = "PERSONA_WATCHED_KEY"
                }
                26 -> {
                    classicQuestions = res.getStringArray(R.array.lit_heroes)
                    catIndividualWatchedKey = "LIT_HEROES__WATCHED_KEY"
                }
                27 -> {
                    classicQuestions = res.getStringArray(R.array.devices)
                    catIndividualWatchedKey = "DEVICES_WATCHED_KEY"
                }
                28 -> {
                    classicQuestions = res.getStringArray(R.array.inventions)
                    catIndividualWatchedKey = "INVENTIONS_WATCHED_KEY"
                }
                29 -> {
                    classicQuestions = res.getStringArray(R.array.tiktok)
                    catIndividualWatchedKey = "TIKTOK_WATCHED_KEY"
                }
                30 -> {
                    classicQuestions = res.getStringArray(R.array.body_parts)
                    catIndividualWatchedKey = "BODY_PARTS_WATCHED_KEY"
                }
                31 -> {
                    classicQuestions = res.getStringArray(R.array.cars)
                    catIndividualWatchedKey = "CARS_WATCHED_KEY"
                }
                32 -> {
                    classicQuestions = res.getStringArray(R.array.football)
                    catIndividualWatchedKey = "FOOTBALL_WATCHED_KEY"
                }
                33 -> {
                    classicQuestions = res.getStringArray(R.array.plants)
                    catIndividualWatchedKey = "PLANTS_WATCHED_KEY"
                }
                34 -> {
                    classicQuestions = res.getStringArray(R.array.kpop)
                    catIndividualWatchedKey = "KPOP_WATCHED_KEY"
                }
                else -> {
                    classicQuestions = res.getStringArray(R.array.multgeroi)
                    catIndividualWatchedKey = "MULT_H_WATCHED_KEY"
                }
            }
        } else {
            classicQuestions = null
        }

        fullCategorySize = classicQuestions?.size ?: 0


        // The number of watched entries is stored under the category number followed by cat, for
        // example 4cat. Each entry is then read by position, and a missing key gives -1, which
        // matches no array index and so removes nothing below.
        val watchedKeysSize = MainActivity.sPref?.getInt("$mode" + "cat", 0) ?: 0
        watchedKeys.clear()
        for (i in 0 until watchedKeysSize) {
            val key = MainActivity.sPref?.getInt(catIndividualWatchedKey + i, -1) ?: -1
            watchedKeys.add(key)
        }

        if (classicQuestions != null) {
            // Keys are array indices, so an index saved in preferences points to the same word
            // only while the array order stays the same.
            for (i in classicQuestions.indices) {
                listQuestions[i] = classicQuestions[i]
            }
        }

        // Удаляем уже просмотренные вопросы
        for (key in watchedKeys) {
            listQuestions.remove(key)
        }
        // Reported on every load, including the reload after a category is used up.
        MainActivity.sendAnalyticsEvent("Open Category", catIndividualWatchedKey)
        return listQuestions
    }

    // Сохраняем просмотренные вопросы
    private fun save() {
        val ed = MainActivity.sPref?.edit()
        // Only this count limits what is read back. After the list is cleared the count is written
        // as 0, and older per-position entries stay in preferences but are ignored.
        ed?.putInt("$mode" + "cat", watchedKeys.size)
        for (i in watchedKeys.indices) {
            ed?.putInt(catIndividualWatchedKey + i, watchedKeys[i])
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new count.
        ed?.apply()
    }

    // Получаем номер текущего вопроса
    val currentKey: Int? get() = currentQuestionKey

    // Выбираем случайный вопрос
    fun generateQuestion(): String? {
        val keys = ArrayList<Int>(questions.keys)
        // The map must not be empty here, since nextInt throws for a bound of 0; the reload below
        // refills it once the watched count reaches the array size.
        val index = Random().nextInt(keys.size)

        currentQuestionKey = keys[index]
        watchedKeys.add(currentQuestionKey)
        // Saved at once, so a word counts as shown even if the game ends before its round does.
        save()
        val result = questions[currentQuestionKey]
        questions.remove(currentQuestionKey)
        // Если просмотрено не меньше вопросов, чем их общее количество
        if (watchedKeys.size >= fullCategorySize) {
            // Example: with 3 words and 2 already watched, the map holds one index; once it is
            // picked the watched size is 3, which reaches fullCategorySize, so the list is
            // cleared.
            watchedKeys.clear()
            save()
            // save must run before this reload, because getQuestions rebuilds watchedKeys from
            // preferences and would otherwise restore the full list and leave the map empty.
            resetQuestions()
        }
        return result
    }
}
