package love.waiter.android.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Something a user lists on their profile (a hobby, a sport, a music style, a country): its id
 * and name. Passed between screens as a Parcelable.
 */
public class Hobby implements Parcelable {
    protected Integer id;
    protected String value;

    public Integer getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(value);
    }

    /** The CREATOR of a subclass that has a no-argument constructor. */
    static <T extends Hobby> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                try {
                    T item = type.newInstance();
                    item.id = (Integer) in.readValue(Integer.class.getClassLoader());
                    item.value = in.readString();
                    return item;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
