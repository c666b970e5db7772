/*
 * Keeps the app's user list in default SharedPreferences as one JSON string under the Users key,
 * holding an object with a Users array. The current user is stored as an id under a separate key,
 * and the resolved User is cached in static fields until setCurrentUser resets them. Read and
 * write errors are swallowed: getUsers returns whatever parsed, and saveUsers then stores nothing.
 */
package ru.caltano.nascreen.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caltano.nascreen.App;

public class User {
    private static final String UserListKey = "Users";
    private static final String CurrentUserKey = "CurrentUser";
    private static final String UserIdKey = "Id";
    private static final String UserFirstNameKey = "FirstName";
    private static final String UserLastNameKey = "LastName";
    private static final String UserPostKey = "Post";
    /**
     * The id and names are final; only Post can change after construction.
     */
    public final String Id;
    public final String FirstName;
    public final String LastName;
    public String Post;
    /**
     * The separate flag is needed because null is also a valid cached result, meaning no current
     * user.
     */
    private static User currentUserCache = null;
    private static boolean currentUserCached = false;

    public User (String id, String firstName, String lastName, String post) throws JSONException {
        Id = id;
        FirstName = firstName;
        LastName = lastName;
        Post = post;
    }

    /**
     * All four keys are required; getString throws when one is missing, and getUsers then skips
     * that entry.
     */
    private User (JSONObject json) throws JSONException {
        Id = json.getString(UserIdKey);
        FirstName = json.getString(UserFirstNameKey);
        LastName = json.getString(UserLastNameKey);
        Post = json.getString(UserPostKey);
    }

    public static ArrayList<User> getUsers() {
        ArrayList<User> result = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // The empty default makes the JSONObject constructor throw, which is caught, so a missing
        // list yields an empty result.
        String jsonString = prefs.getString(UserListKey, "");
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray usersArr = json.getJSONArray(UserListKey);
            // isNull is also true past the end of the array, which ends the loop
            for (int i = 0; !usersArr.isNull(i); ++i) {
                // An entry that is not a complete user object is skipped, and the entries after it
                // are still read.
                try {
                    JSONObject userJSON = usersArr.getJSONObject(i);
                    result.add(new User(userJSON));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static void saveUsers(ArrayList<User> users) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        try {
            JSONObject json = new JSONObject();
            JSONArray usersArr = new JSONArray();
            for (User user : users)
                usersArr.put(user.getJSON());
            json.put(UserListKey, usersArr);
            // The whole list is replaced, and commit writes it synchronously.
            prefs.edit().putString(UserListKey, json.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * A null user or an empty Id is rejected with false. A user with the same Id is removed and
     * the new one is appended, so registering b again in [a, b, c] gives [a, c, b].
     */
    public static boolean registerUser(User user) {
        if (user != null && !"".equals(user.Id)) {
            ArrayList<User> users = getUsers();
            int existingUserIndex = -1;
            for (int i = 0; i < users.size(); ++i)
                if (user.Id.equals(users.get(i).Id)) {
                    existingUserIndex = i;
                    break;
                }
            if (existingUserIndex > -1)
                users.remove(existingUserIndex);
            users.add(user);
            saveUsers(users);
            return true;
        } else
            return false;
    }

    /**
     * Returns null when the string is not valid JSON or lacks any of the four keys.
     */
    public static User Parse(String jsonString) {
        User user = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            user = new User(json);
        } catch (JSONException ignored) {}
        return user;
    }

    /**
     * A failed put is ignored, so the returned object can lack some keys.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(UserIdKey, Id);
            json.put(UserFirstNameKey, FirstName);
            json.put(UserLastNameKey, LastName);
            json.put(UserPostKey, Post);
        } catch (JSONException ignored) {}
        return json;
    }

    /**
     * Reads and parses the whole list from preferences on every call; a null id returns null.
     */
    public static User getUser(String userId) {
        ArrayList<User> users = User.getUsers();
        if (userId != null)
            for (User user : users)
                if (userId.equals(user.Id))
                    return user;
        return null;
    }

    /**
     * Only the first call reads preferences. Later calls return the cached object until
     * setCurrentUser resets it; registerUser and saveUsers do not reset it.
     */
    public static User getCurrentUser() {
        if (!currentUserCached) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            final String userId = prefs.getString(CurrentUserKey, null);
            currentUserCache = getUser(userId);
            currentUserCached = true;
        }
        return currentUserCache;
    }

    public static void setCurrentUser(String userId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        prefs.edit().putString(CurrentUserKey, userId).commit();
        // Resetting the flag makes the next getCurrentUser read the new id and look the user up
        // again.
        currentUserCached = false;
        currentUserCache = null;
    }
}
