/*
 * Models a house within a complex, built either from a Firebase snapshot or from an Android
 * Parcel, and offers three orderings. The snapshot constructor reads fields through ModelHelper,
 * so missing text fields become empty strings. It takes the complex's DestinationParameters when
 * the house has none of its own. Only part of the state crosses a parcel, so a house read back
 * from one is not identical to the one written. compareTo orders by number text and then street,
 * while the two static comparators order by street first or by parsed integer number first.
 */
package com.cysarel.appsecurity.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class House
        implements Comparable<House>, Parcelable {

    private String id;
    private String street;
    private String number;

    private String complexId;
    private Boolean isDisabled;

    /**
     * Keys of the users child node; the values stored under those keys are not read.
     */
    private List<String> users;
    private DestinationParameters parameters;

    public DestinationParameters getParameters() {
        return parameters;
    }

    public void setParameters(DestinationParameters parameters) {
        this.parameters = parameters;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplexId() {
        return complexId;
    }

    public void setComplexId(String complexId) {
        this.complexId = complexId;
    }

    public Boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean disabled) {
        isDisabled = disabled;
    }

    /**
     * complex may be null. It is consulted only when the snapshot has no parameters child; if both
     * are missing, parameters stays null.
     */
    public House(DataSnapshot dataSnapshot, Complex complex) {

        this.id = dataSnapshot.getKey();

        this.number = ModelHelper.getString(dataSnapshot, "number");
        this.street = ModelHelper.getString(dataSnapshot, "street");
        this.complexId = ModelHelper.getString(dataSnapshot, "complexId");
        this.isDisabled = ModelHelper.getBoolean(dataSnapshot, "isDisabled", false);

        if (dataSnapshot.hasChild("parameters")) {
            this.parameters = new DestinationParameters(dataSnapshot.child("parameters"));
        } else if (complex != null) {
            this.parameters = complex.getParameters();
        }


        this.users = new ArrayList<>();
        if (dataSnapshot.hasChild("users")) {
            for (DataSnapshot user : dataSnapshot.child("users").getChildren()) {
                this.users.add(user.getKey());
            }
        }
    }

    /**
     * Reads in the same order writeToParcel writes. complexId is never written, so it stays null
     * here, and users starts as an empty list.
     */
    public House(Parcel in) {

        this.id = in.readString();
        this.number = in.readString();
        this.street = in.readString();
        this.isDisabled = in.createBooleanArray()[0];
        this.parameters = in.readParcelable(DestinationParameters.class.getClassLoader());
        this.users = new ArrayList<>();
    }

    /**
     * Number and street compare as text, so "10" sorts before "9" because '1' precedes '9'. Street
     * only breaks ties between equal numbers.
     */
    @Override
    public int compareTo(House other) {
        int n = getNumber().compareTo(other.getNumber());
        int s = getStreet().compareTo(other.getStreet());
        if (n == 0) {
            return s;
        } else {
            return n;
        }
    }

    /**
     * Joins number and street with a space, e.g. "12" and "Oak Lane" give "12 Oak Lane".
     */
    public String description() {
        return getNumber() + " " + getStreet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.number);
        dest.writeString(this.street);
        // Wrapped in a one-element array because the read side takes the flag back with
        // createBooleanArray()[0].
        dest.writeBooleanArray(new boolean[]{this.isDisabled});
        dest.writeParcelable(this.parameters, 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public House createFromParcel(Parcel in) {
            return new House(in);
        }

        @Override
        public House[] newArray(int size) {
            return new House[size];
        }
    };

    /**
     * Street comes first, with the number text breaking ties. Any exception, such as from a null
     * field, is logged and the pair counts as equal by returning 0.
     */
    public static Comparator<House> getSortByStreet() {
        return new Comparator<House>() {
            @Override
            public int compare(House h1, House h2) {

                int result = 0;
                try {
                    int n = h1.getNumber().compareTo(h2.getNumber());
                    int s = h1.getStreet().compareTo(h2.getStreet());

                    if (s == 0) {
                        result = n;
                    } else {
                        result = s;
                    }

                } catch (Exception e) {
                    Log.e("SORT DESTINATION", e.getLocalizedMessage());
                }
                return result;
            }
        };
    }

    public static Comparator<House> getSortByNumber() {
        return new Comparator<House>() {
            @Override
            public int compare(House h1, House h2) {

                int result = 0;
                try {

                    int n = 0;
                    int s = 0;

                    // A number that does not parse as an integer, e.g. "4A", counts as 0, so all
                    // such houses tie on number and fall back to street order.
                    Integer h1Int = 0;
                    try {
                        h1Int = Integer.parseInt(h1.getNumber());
                    } catch (NumberFormatException r) {

                    }

                    Integer h2Int = 0;

                    try {
                        h2Int = Integer.parseInt(h2.getNumber());
                    } catch (NumberFormatException r) {

                    }
                    //try comparing as integers
                    n = h1Int.compareTo(h2Int);

                    s = h1.getStreet().compareTo(h2.getStreet());
                    // Unlike compareTo, numbers compare as integers here, so 3 sorts before 12.
                    // Street decides only when the integers match.
                    if (n == 0) {
                        result = s;
                    } else {
                        result = n;
                    }

                } catch (NumberFormatException ex) {


                } catch (Exception e) {
                    Log.e("SORT DESTINATION", e.getLocalizedMessage());
                }
                return result;
            }
        };
    }

    /**
     * Accepts an optional leading minus, digits, and an optional point followed by digits: "-3.5"
     * matches, while "3." and "" do not.
     */
    public static boolean isNumeric(String number) {
        return number.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

}
