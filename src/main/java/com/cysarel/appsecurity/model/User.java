/*
 * Builds an in-memory user from a Firebase Realtime Database snapshot and exposes its fields
 * through getters and setters. The snapshot constructor reads the plain fields through ModelHelper
 * and fills the three list fields from the keys of child nodes, so the lists name complexes and
 * houses without holding their data. getEmailOrCell picks one contact string from the email, cell
 * and id fields.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class User {
    private String id;
    private String cell;
    private String email;
    private String firstName;
    private boolean isSystemAdmin;
    private List<String> adminComplexes;
    private List<String> guardComplexes;
    private List<String> houses;

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Prefers a non-empty email, then a non-empty cell, and falls back to the id. For example,
     * email "" with cell "0821" gives "0821", and a null email with a null cell gives the id.
     */
    public String getEmailOrCell(){
        String result = id;
        if(email != null && !email.equals("")){
            return email;
        }else if(cell != null && !cell.equals("")){
            result = cell;
        }
        return result;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getIsSystemAdmin() {
        return isSystemAdmin;
    }

    public void setIsSystemAdmin(Boolean systemAdmin) {
        isSystemAdmin = systemAdmin;
    }

    public List<String> getAdminComplexes() {
        return adminComplexes;
    }

    public void setAdminComplexes(List<String> adminComplexes) {
        this.adminComplexes = adminComplexes;
    }

    public List<String> getGuardComplexes() {
        return guardComplexes;
    }

    public void setGuardComplexes(List<String> guardComplexes) {
        this.guardComplexes = guardComplexes;
    }

    public List<String> getHouses() {
        return houses;
    }

    public void setHouses(List<String> houses) {
        this.houses = houses;
    }

    public User(DataSnapshot user){
        // The record's key in the database becomes the id, not a child value.
        id = user.getKey();
        cell = ModelHelper.getString(user, "cell");
        email = ModelHelper.getString(user, "email");
        firstName = ModelHelper.getString(user, "firstName");
        isSystemAdmin = ModelHelper.getBoolean(user, "isSystemAdmin");

        // Each list starts empty, so a user whose snapshot lacks the node still gets a non-null
        // list.
        adminComplexes = new ArrayList<>();
        if(user.hasChild("adminComplexes")){
            for (DataSnapshot ds : user.child("adminComplexes").getChildren()) {
                // Only the child key is kept; whatever value sits under that key is ignored.
                adminComplexes.add(ds.getKey());
            }
        }

        guardComplexes = new ArrayList<>();
        if(user.hasChild("guardComplexes")){
            for (DataSnapshot ds : user.child("guardComplexes").getChildren()) {
                guardComplexes.add(ds.getKey());
            }
        }

        houses = new ArrayList<>();
        if(user.hasChild("houses")){
            for (DataSnapshot ds : user.child("houses").getChildren()) {
                houses.add(ds.getKey());
            }
        }
    }

}
