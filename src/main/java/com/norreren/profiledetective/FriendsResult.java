/*
 * Holds index-aligned lists, so position i in each list describes the same row. Setters store the
 * given list reference and getters return it, so changes made through either side are shared. Any
 * list never set stays null.
 */
package com.norreren.profiledetective;

import java.util.ArrayList;

public class FriendsResult {
    private ArrayList<String> ids;
    private ArrayList<String> usernames;
    private ArrayList<String> names;
    private ArrayList<String> changes;
    private ArrayList<String> startdates;
    private ArrayList<String> enddates;
    private ArrayList<String> friendids;

    public ArrayList<String> getChanges() {
        return changes;
    }

    public ArrayList<String> getStartDates() {
        return startdates;
    }

    public ArrayList<String> getEndDates() {
        return enddates;
    }

    public ArrayList<String> getUsernames() {
        return usernames;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getFriendIds() {
        return friendids;
    }

    public void setUsernames(ArrayList<String> users) {
        usernames = users;
    }

    public void setNames(ArrayList<String> n) {
        names = n;
    }

    public void setChanges(ArrayList<String> ch) {
        changes = ch;
    }

    public void setStartDates(ArrayList<String> sd) {
        startdates = sd;
    }

    public void setEndDates(ArrayList<String> ed) {
        enddates = ed;
    }

    public void setIds(ArrayList<String> ids) {
        this.ids = ids;
    }

    public void setFriendIds(ArrayList<String> IDs) {
        friendids = IDs;
    }
}
