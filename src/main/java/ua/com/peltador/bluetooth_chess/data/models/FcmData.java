/*
 * Holds a two-level message payload: an addressee string plus an inner object that carries an
 * event type and a message text. Both levels can be passed between Android components as
 * Parcelables or stored through Java serialization. The Gson annotation on the inner type field
 * makes it read and write under the JSON key EVENT_TYPE. Setters return the same instance, so a
 * payload can be built in one chained expression.
 */
package ua.com.peltador.bluetooth_chess.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FcmData implements Parcelable, Serializable {

    public static final Creator<FcmData> CREATOR = new Creator<FcmData>() {
        @Override
        public FcmData createFromParcel(Parcel in) {
            return new FcmData(in);
        }

        @Override
        public FcmData[] newArray(int size) {
            return new FcmData[size];
        }
    };

    private String to;
    private FcmInner data;

    public String getTo() {
        return to;
    }

    public FcmData setTo(String to) {
        this.to = to;
        return this;
    }

    public FcmInner getData() {
        return data;
    }

    public FcmData setData(FcmInner data) {
        this.data = data;
        return this;
    }

    public FcmData() {
        super();
    }

    /**
     * Reads fields in the order writeToParcel writes them, the string first and then the nested
     * parcelable; changing one order without the other misaligns every later read.
     */
    protected FcmData(Parcel in) {
        to = in.readString();
        // Passes the nested class's loader so the parcel can create the FcmInner instance; a null
        // data written earlier reads back as null.
        data = in.readParcelable(FcmInner.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(to);
        dest.writeParcelable(data, flags);
    }

    public static class FcmInner implements Serializable, Parcelable {

        /**
         * Gson maps this field to the JSON key EVENT_TYPE rather than its field name, while
         * message keeps its own name.
         */
        @SerializedName("EVENT_TYPE")
        private String type;
        private String message;

        public static final Creator<FcmInner> CREATOR = new Creator<FcmInner>() {
            @Override
            public FcmInner createFromParcel(Parcel in) {
                return new FcmInner(in);
            }

            @Override
            public FcmInner[] newArray(int size) {
                return new FcmInner[size];
            }
        };

        public FcmInner() {
            super();
        }

        /**
         * Must read type and then message, the same order writeToParcel below writes them.
         */
        protected FcmInner(Parcel in) {
            type = in.readString();
            message = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getType() {
            return type;
        }

        public FcmInner setType(String type) {
            this.type = type;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public FcmInner setMessage(String message) {
            this.message = message;
            return this;
        }
    }
}
