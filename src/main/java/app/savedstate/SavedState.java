/*
 * Parcelable saved state that carries string keys mapped to Bundles alongside the parent view
 * state. writeToParcel writes the entry count, then all keys, then all bundles. The private parcel
 * constructor reads them back in exactly that order, so the two must change together. CREATOR can
 * read with or without a class loader.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class SavedState extends AbsSavedState {

   public final SimpleArrayMap<String, Bundle> bundles;


   @Override
   public String toString() {
      return "ExtendableSavedState{"
            + Integer.toHexString(System.identityHashCode(this))
            + " states="
            + bundles
            + "}";
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // Keys and bundles are copied into parallel arrays at the same index, so entry i's key and
      // bundle stay paired across the parcel.
      int size = bundles.size();
      dest.writeInt(size);
      String[] keys = new String[size];
      Bundle[] savedStates = new Bundle[size];
      for (int i = 0; i < size; i++) {
         keys[i] = bundles.keyAt(i);
         savedStates[i] = bundles.valueAt(i);
      }
      dest.writeStringArray(keys);
      dest.writeTypedArray(savedStates, 0);
   }

   public SavedState(Parcelable superState) {
      super(superState);
      this.bundles = new SimpleArrayMap<>();
   }

   private SavedState(Parcel source, ClassLoader loader) {
      super(source, loader);
      int size = source.readInt();
      String[] keys = new String[size];
      source.readStringArray(keys);
      Bundle[] savedStates = new Bundle[size];
      source.readTypedArray(savedStates, Bundle.CREATOR);
      // Pre-sized to the count read from the parcel before the pairs are put back.
      this.bundles = new SimpleArrayMap<>(size);
      for (int i = 0; i < size; i++) {
         bundles.put(keys[i], savedStates[i]);
      }
   }

   public static final Parcelable.Creator<SavedState> CREATOR =
         new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
               // The one-argument variant passes a null class loader to the parent.
               return new SavedState(source, null);
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
               return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
               return new SavedState[size];
            }
         };
}
