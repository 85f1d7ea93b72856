/*
 * Maps a numeric activity type code to its display label.
 */
package com.ixvotra.domain.concrete;

public class Helpers {

    public static String getActTypeString(int iActType){
        // Default result: any code outside 1 to 4, such as 0 or 5, matches no case and comes back
        // as this empty string.
        String type = "";

        switch (iActType) {
            case 1: {
                type = "BT gates";
                break;
            }
            case 2: {
                type = "Beep test";
                break;
            }
            case 3: {
                type = "Photo finish";
                break;
            }
            case 4: {
                type = "Photo finish + gates";
                break;
            }
        }

        return type;
    }

}
