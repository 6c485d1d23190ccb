/*
 * Deals out random prompts from one category without repeats across sessions. The mode picks a
 * string array, and each prompt is keyed by its index; indices already shown are stored in
 * MainActivity's shared preferences and removed from the pool when it loads. generateQuestion
 * takes one random remaining prompt and records and saves its index. Once the history reaches the
 * category size, it clears the history and reloads the full array. MainActivity.activity and
 * MainActivity.sPref must be ready before construction, since loading reads both.
 */
package com.brinoto.headsup;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class QuestionsManager {
    private HashMap<Integer, String> questions = new HashMap<Integer, String>();
    /**
     * Indices shown so far, in the order shown; they are saved as a count plus one preference
     * entry per position.
     */
    private ArrayList<Integer> watchedKeys;
    /**
     * Stays -1 until the first generateQuestion call.
     */
    private int currentQuestionKey = -1;
    private int mode = -1;
    /**
     * Length of the whole category array, used to detect when the history has covered it.
     */
    private int fullCategorySize = 0;
    /**
     * Set as a side effect of getQuestions. save builds its preference keys from it, so the
     * questions must be loaded before any save.
     */
    String catIndividualWatchedKey = "";

    public QuestionsManager(int mode) {
        this.watchedKeys = new ArrayList<Integer>();
        this.mode = mode;
        // Loading here also fills catIndividualWatchedKey and fullCategorySize, which
        // generateQuestion and save rely on.
        resetQuestions();
    }

    private void resetQuestions() {
        this.questions.clear();
        this.questions.putAll(getQuestions());
    }

    private HashMap<Integer, String> getQuestions() {
        HashMap<Integer, String> q = new HashMap<Integer, String>();
        Resources resources = MainActivity.activity.getResources();
        String[] allQuestions;
        switch (mode) {
            case 1:
                allQuestions = resources.getStringArray(R.array.multgeroi);
                catIndividualWatchedKey = "MULT_H_WATCHED_KEY";
                break;
            case 2:
                allQuestions = resources.getStringArray(R.array.pantomime);
                catIndividualWatchedKey = "PANTOMIME_WATCHED_KEY";
                break;
            case 3:
                allQuestions = resources.getStringArray(R.array.sounds);
                catIndividualWatchedKey = "SOUNDS_WATCHED_KEY";
                break;
            case 4:
                allQuestions = resources.getStringArray(R.array.animals);
                catIndividualWatchedKey = "ANIMALS_WATCHED_KEY";
                break;
            case 5:
                allQuestions = resources.getStringArray(R.array.activities);
                catIndividualWatchedKey = "ACTIVITIES_WATCHED_KEY";
                break;
            case 6:
                allQuestions = resources.getStringArray(R.array.celebrities);
                catIndividualWatchedKey = "CELEBRITIES_WATCHED_KEY";
                break;
            case 7:
                allQuestions = resources.getStringArray(R.array.brands);
                catIndividualWatchedKey = "BRAND_WATCHED_KEY";
                break;
            case 8:
                allQuestions = resources.getStringArray(R.array.wardrobe);
                catIndividualWatchedKey = "WARDROBE_WATCHED_KEY";
                break;
            case 9:
                allQuestions = resources.getStringArray(R.array.countries);
                catIndividualWatchedKey = "COUNTRIES_WATCHED_KEY";
                break;
            case 10:
                allQuestions = resources.getStringArray(R.array.food);
                catIndividualWatchedKey = "FOOD_WATCHED_KEY";
                break;
            case 11:
                allQuestions = resources.getStringArray(R.array.leisure);
                catIndividualWatchedKey = "LEISURE_WATCHED_KEY";
                break;
            case 12:
                allQuestions = resources.getStringArray(R.array.cinema);
                catIndividualWatchedKey = "CINEMA_WATCHED_KEY";
                break;
            case 13:
                allQuestions = resources.getStringArray(R.array.music);
                catIndividualWatchedKey = "MUSIC_WATCHED_KEY";
                break;
            case 14:
                allQuestions = resources.getStringArray(R.array.videobloggers);
                catIndividualWatchedKey = "BLOGGERS_WATCHED_KEY";
                break;

            case 15:
                allQuestions = resources.getStringArray(R.array.what_doing);
                catIndividualWatchedKey = "WHAT_DOING_WATCHED_KEY";
                break;
            case 16:
                allQuestions = resources.getStringArray(R.array.got);
                catIndividualWatchedKey = "GOT_WATCHED_KEY";
                break;
            case 17:
                allQuestions = resources.getStringArray(R.array.lotr);
                catIndividualWatchedKey = "LOTR_WATCHED_KEY";
                break;
            case 18:
                allQuestions = resources.getStringArray(R.array.s_wars);
                catIndividualWatchedKey = "SWARS_WATCHED_KEY";
                break;
            case 19:
                allQuestions = resources.getStringArray(R.array.tv_shows);
                catIndividualWatchedKey = "TV_SHOWS_WATCHED_KEY";
                break;
            case 20:
                allQuestions = resources.getStringArray(R.array.mobile_games);
                catIndividualWatchedKey = "MOBILE_GAMES_WATCHED_KEY";
                break;
            case 21:
                allQuestions = resources.getStringArray(R.array.video_games);
                catIndividualWatchedKey = "VIDEO_GAMES_WATCHED_KEY";
                break;
            case 22:
                allQuestions = resources.getStringArray(R.array.wrestling);
                catIndividualWatchedKey = "WRESTLERS_WATCHED_KEY";
                break;
            case 23:
                allQuestions = resources.getStringArray(R.array.comic);
                catIndividualWatchedKey = "COMIC_WATCHED_KEY";
                break;
            // Any mode outside 1 to 23 uses the first category's array and history key, though its
            // count is still stored under its own mode number.
            default:
                allQuestions = resources.getStringArray(R.array.multgeroi);
                catIndividualWatchedKey = "MULT_H_WATCHED_KEY";
        }

        fullCategorySize = allQuestions.length;

        // The count key is the mode followed by "cat", e.g. "4cat" for mode 4; the index entries
        // are the category key plus a position, e.g. ANIMALS_WATCHED_KEY0. A missing entry reads
        // as -1, which matches no index.
        int howMuchCategorySaved = MainActivity.sPref.getInt(mode + "cat", 0);
        watchedKeys.clear();
        for (int i = 0; i < howMuchCategorySaved; i++) {
            watchedKeys.add(MainActivity.sPref.getInt(catIndividualWatchedKey + i, -1));
        }

        for (int i = 0; i < allQuestions.length; i++) {
            q.put(i, allQuestions[i]);
        }

        // A repeated index just removes nothing the second time.
        for (int i : watchedKeys) {
            q.remove(i);
        }

        // Logged on every load, including the reload after a category's history is cleared.
        MainActivity.sendAnalyticsEvent("Open Category", catIndividualWatchedKey);
        return q;
    }

    private void save() {
        SharedPreferences.Editor editor = MainActivity.sPref.edit();
        // The count is written first. Entries beyond it, left from a longer earlier history, stay
        // in place but are never read, since loading stops at the count.
        editor.putInt(mode + "cat", watchedKeys.size());

        for (int i = 0; i < watchedKeys.size(); i++) {
            editor.putInt(catIndividualWatchedKey + i, watchedKeys.get(i));
        }

        // commit writes synchronously, so the history is stored before the next prompt is picked.
        editor.commit();
    }

    public Integer getCurrentKey() {
        return currentQuestionKey;
    }

    public String generateQuestion() {
        // Needs at least one remaining prompt, because Random.nextInt throws
        // IllegalArgumentException for a bound of zero. The reset below refills the pool when the
        // history reaches the category size.
        int i = new Random().nextInt(new ArrayList<Integer>(questions.keySet()).size());
        currentQuestionKey = new ArrayList<Integer>(questions.keySet()).get(i);
        watchedKeys.add(currentQuestionKey);
        save();
        String question = questions.get(currentQuestionKey);
        questions.remove(currentQuestionKey);

        // Take a category of three prompts: the third call leaves the pool empty and the history
        // at 3. The history is then cleared, a count of 0 is saved, and all three prompts return
        // to the pool.
        if (watchedKeys.size() >= fullCategorySize) {
            watchedKeys.clear();
            save();
            resetQuestions();
        }

        return question;
    }
}
