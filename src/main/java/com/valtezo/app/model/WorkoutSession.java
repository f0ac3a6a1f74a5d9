/*
 * Builds one news feed entry from strings. It turns a timestamp given in seconds into a formatted
 * date. For workout entries it also parses the details JSON into a time and lists of exercise
 * lines: one combined list, plus a left and a right column for side-by-side display.
 */
package com.valtezo.app.model;

import com.valtezo.app.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to represent a news feed entry, such as a workout session
 */
public class WorkoutSession {
    public String postId, title, type, vimeoId, youtubeId, picUrl, userId, subtext, link, details, userPicUrl, userName, formattedDate, newsFeedTime, allExercises, leftWorkout, rightWorkout;
    SimpleDateFormat simpleDateFormat;

    public WorkoutSession(String postId, String userId, String type, String vimeoId, String youtubeId, String picUrl, String title, String subtext,
                          String timestamp, String link, String details, String userPicUrl, String userName) {

        leftWorkout = "";
        rightWorkout = "";
        // Uses a 12-hour clock with an AM/PM marker, then day, short month name and year, in the
        // default locale and time zone.
        simpleDateFormat = new SimpleDateFormat("hh:mm a dd-MMM-yyyy");
        allExercises = "";

        this.postId = postId;
        this.title = title;
        this.type = type;
        this.vimeoId = vimeoId;
        this.youtubeId = youtubeId;
        this.picUrl = picUrl;
        this.userId = userId;
        this.subtext = subtext;
        this.link = link;
        this.userPicUrl = userPicUrl;
        this.userName = userName;

        // Appending "000" turns seconds into milliseconds, e.g. "1500" becomes 1500000; a null or
        // non-numeric timestamp throws NumberFormatException, which is not caught here.
        Date date = new Date(Long.parseLong(timestamp+"000"));
        formattedDate = simpleDateFormat.format(date);
        this.details = details;

        // A null type throws NullPointerException here.
        AppController.logMessage("type", type +" "+this.type.equals(ActivityTypes.WORKOUT));
        AppController.logMessage("details", details);

        if (this.type.equals(ActivityTypes.WORKOUT)) {

            try {
                JSONObject reader = new JSONObject(details);
                // A missing key throws JSONException, which the catch below handles.
                newsFeedTime = reader.getString("newsFeedTime");
                JSONArray jsonArray = reader.getJSONArray("newsFeedExercises");
                AppController.logMessage("jsonArray", ""+jsonArray.length());

                // Half the exercises, rounded down, go to the left column; with 5 exercises,
                // indices 0 and 1 go left and 2 to 4 go right, and a single exercise goes right.
                int leftCount = (jsonArray.length()/2);

                for (int i = 0; i < jsonArray.length(); i++) {
                    String exerciseTitle = jsonArray.getJSONObject(i).getString("title");
                    String rep = jsonArray.getJSONObject(i).getString("rep");
                    // Each combined line ends with a newline, the last one included.
                    allExercises += rep+" "+exerciseTitle+"\n";

                    if (i < leftCount) {
                        // A column's first entry gets no leading newline, so newlines fall only
                        // between entries.
                        if (i == 0) {
                            leftWorkout += rep+" "+exerciseTitle;
                        } else {
                            leftWorkout += "\n"+rep+" "+exerciseTitle;
                        }
                    } else {
                        if (i == leftCount) {
                            rightWorkout += rep+" "+exerciseTitle;
                        } else {
                            rightWorkout += "\n"+rep+" "+exerciseTitle;
                        }
                    }
                }

                AppController.logMessage("workoutLeft", leftWorkout);
                AppController.logMessage("workoutRight", rightWorkout);


            } catch (JSONException e) {
                // The exception is only logged, so fields keep whatever was appended before the
                // failure, and newsFeedTime may remain null.
                AppController.logMessage("JSONException", e.toString());
            }
        }

    }

}
