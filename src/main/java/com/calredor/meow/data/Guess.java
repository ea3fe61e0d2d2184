package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

/**
 * Result of a guess: status "GUESS" or "NOT_GUESS", the recorded word, and whether the streak is a
 * new record.
 */
public class Guess {
    public String status;
    public String word;
    public boolean record;

    /**
     * Missing fields give an empty status, so status then matches neither GUESS nor NOT_GUESS.
     * word is empty and record false.
     */
    public static Guess parse(ApiResponse response) {
        Guess guess = new Guess();
        guess.status = response.jsonResult.optString("status");
        guess.word = response.jsonResult.optString("word");
        guess.record = response.jsonResult.optBoolean("record");
        return guess;
    }
}
