package com.brinoto.headsup;

/**
 * One question of a round and how it ended: answer is 0 when time ran out, 1 when answered correctly
 * and 2 when passed; timecode is the time since the round started, in milliseconds.
 */
public class Answer {
    private int answer;
    private long timecode;
    private int category;
    private String question;
    private Integer key;

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public long getTimecode() {
        return timecode;
    }

    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }
}
