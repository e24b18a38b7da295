/*
 * Models a visitor by name, identity number, id, cell number and e-mail, and can be built empty,
 * from a Firebase snapshot or from a Parcel. MergeVisitor overlays another visitor's non-empty
 * details onto this one. toMap produces only the non-empty fields for writing back. getDescription
 * builds a short label that shows a masked contact detail when no name is known.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Visitor implements Serializable, Parcelable {
    private String name;
    private String idNumber;
    private String id;
    private String cell;
    private String email;

    /**
     * Every field starts as an empty string, which toMap and MergeVisitor treat as not set.
     */
    public Visitor (){
        this.name = "";
        this.idNumber = "";
        this.id = "";
        this.email = "";
        this.cell = "";
    }

    public Visitor (DataSnapshot dataSnapshot){
        this.id = ModelHelper.getString(dataSnapshot, "id");
        this.name = ModelHelper.getString(dataSnapshot, "name");
        this.idNumber = ModelHelper.getString(dataSnapshot, "idNumber");
        this.cell = ModelHelper.getString(dataSnapshot, "cell");
        this.email = ModelHelper.getString(dataSnapshot, "email");
    }

    /**
     * Read order must match writeToParcel: id, name, identity number, cell, e-mail.
     */
    public Visitor (Parcel in){
        id = in.readString();
        name = in.readString();
        idNumber = in.readString();
        cell = in.readString();
        email = in.readString();
    }

    /**
     * Each non-empty field of the given visitor replaces the matching field here. Empty fields
     * leave this visitor's value alone, so merging does not erase details already known.
     */
    public void MergeVisitor (Visitor visitor){
        if (!visitor.getName().equals("") && !visitor.getName().equals("")){
            this.setName(visitor.getName());
        }

        if (!visitor.getIdNumber().equals("") && !visitor.getIdNumber().equals("")){
            this.setIdNumber(visitor.getIdNumber());
        }

        if (!visitor.getId().equals("") && !visitor.getId().equals("")){
            this.setId(visitor.getId());
        }

        if (!visitor.getCell().equals("") && !visitor.getCell().equals("")){
            this.setCell(visitor.getCell());
        }

        if (!visitor.getEmail().equals("") && !visitor.getEmail().equals("")){
            this.setEmail(visitor.getEmail());
        }
    }

    public static final Creator CREATOR = new Creator() {
        public Visitor createFromParcel(Parcel in) {
            return new Visitor(in);
        }

        public Visitor[] newArray(int size) {
            return new Visitor[size];
        }
    };

    /**
     * Fields holding an empty string are left out, so a visitor built with the no-argument
     * constructor maps to an empty map.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        if (!getName().isEmpty()) {
            result.put("name", getName());
        }

        if (!getIdNumber().isEmpty()) {
            result.put("idNumber", getIdNumber());
        }

        if (!getId().isEmpty()) {
            result.put("id", getId());
        }

        if (!getCell().isEmpty()) {
            result.put("cell", getCell());
        }

        if (!getEmail().isEmpty()) {
            result.put("email", getEmail());
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(idNumber);
        out.writeString(cell);
        out.writeString(email);
    }

    // <editor-fold desc="Getters and Setters">
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    // </editor-fold desc="Getters and Setters">

    public String getDescription(){
        // Stays empty when nothing usable is set.
        String visitorDescription = "";

        // Prefer the name, then a masked cell number, then a masked e-mail address
        if (this.name != null && !this.name.equals("")) {
            visitorDescription = this.name;
        } else if (this.cell != null && !this.cell.equals("")) {
            // Only cell numbers longer than five characters are shown, keeping the four characters
            // that end one before the last. For example, "1234567890" gives substring(5, 9) =
            // "6789" and so "*******6789". A cell of five or fewer characters yields an empty
            // description without falling back to the e-mail.
            if (this.cell.length() > 5) {
                visitorDescription = String.format(
                        "*******%s",
                        this.cell.substring(this.cell.length() - 5, this.cell.length() - 1));
            }
        } else if (this.email != null && !this.email.equals("")) {
            // The part before the first "@" is kept and the domain is replaced with "****.**". An
            // e-mail without "@" is shown unchanged.
            if (this.email.contains("@")) {
                int idx = this.email.indexOf("@");
                visitorDescription = String.format("%s@****.**", this.email.substring(0, idx));
            } else {
                visitorDescription = this.email;
            }
        }

        return visitorDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
