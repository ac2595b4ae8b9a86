/*
 * Turns one profile JSON object into the two strings a list row shows: a full name and a career
 * summary with one line per job. fromJson must run before the getters, which return null until
 * then.
 */
package com.personal.ivanmakarychev.networkproximityapp.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A nearby person, made from one VK users.get profile.
 */
public class Person {

    private String name;
    private String career;

    /**
     * Fills the person from a profile; returns false when the profile has no name, so no row is
     * made for it.
     */
    public boolean fromJson(JSONObject json) {
        // Missing names read as empty: a first name only, "A", gives "A " trimmed to "A", and
        // neither gives "", which makes fromJson return false.
        name = (json.optString("first_name") + " " + json.optString("last_name")).trim();
        List<String> places = new ArrayList<>();
        JSONArray careerArray = json.optJSONArray("career");
        for (int i = 0; careerArray != null && i < careerArray.length(); i++) {
            JSONObject place = careerArray.optJSONObject(i);
            String company = place.optString("company");
            String position = place.optString("position");
            // Company "Lab" with position "Dev" gives "Lab, Dev"; if one is empty the other stands
            // alone, and if both are, an empty line is still added.
            places.add(company.isEmpty() || position.isEmpty() ? company + position : company + ", " + position);
        }
        career = TextUtils.join("\n", places);
        return !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public String getCareer() {
        return career;
    }
}
