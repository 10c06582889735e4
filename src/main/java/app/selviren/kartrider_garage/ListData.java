/*
 * Holds one list row's name, date string and bitmap through plain setters and getters; nothing is
 * checked, so unset fields read back as null.
 */
package app.selviren.kartrider_garage;

import android.graphics.Bitmap;

public class ListData {
    private String itemDate;
    private Bitmap itemImage;
    private String itemName;

    public void setImage(Bitmap image) {
        itemImage = image;
    }

    public void setName(String itemName) {
        this.itemName = itemName;
    }

    public void setDate(String itemDate) {
        this.itemDate = itemDate;
    }

    public Bitmap getImage() {
        return itemImage;
    }

    public String getName() {
        return itemName;
    }

    public String getDate() {
        return itemDate;
    }

}
