/*
 * Keeps an activation record on disk and checks activation keys. The record is a three-line text
 * file holding the username, the activation key and the last login time. storeUserActivationInfo
 * writes the record. retrieveUsername and retrieveActivationKey read its first and second lines,
 * and checkLastLogin compares its third line with the clock and then rewrites it.
 * generateActivation builds a dash-separated key from the current time, the login and some
 * validity settings, and validateActivation reads the same fixed character positions back to check
 * the login and work out an expiration date. Failures come back as the string "x" or a boolean
 * instead of being thrown.
 */
package com.ixvotra;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

public class activation
{
    /**
     * Returns the second line of the record, which storeUserActivationInfo writes as the
     * activation code. With file_chosen set, act_file is a file name placed in the directory of
     * chosenPath; otherwise act_file is used as the whole path. A record with fewer than two lines
     * gives null. A missing or unreadable file gives "x", and so does a chosenPath with no
     * separator, because substring(0, -1) throws.
     */
    public static String retrieveActivationKey(String act_file, boolean file_chosen, String chosenPath)
    {
        String act_key;

        try
        {
            String file_path;

            if ( file_chosen )
            {
                file_path = chosenPath.substring(0, chosenPath.lastIndexOf(File.separator)).concat(File.separator).concat(act_file);
            }
            else
            {
                file_path = act_file;
            }

            // read username and activation key
            File file = new File(file_path);
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);

            String rline;
            // The first line holds the username and is read only to move past it.
            rline = br.readLine();
            rline = br.readLine();

            act_key = rline;

            fr.close();
            br.close();

        } catch (Exception e) {
            act_key = "x";
        }


        return act_key;
    }


    /**
     * Returns false only when the current time is earlier than the last login time on the record's
     * third line. Otherwise the record is rewritten with the same username and key and the current
     * time, so each successful call moves the stored time forward. Any failure returns true, such
     * as a missing file, a missing third line or a time string that does not parse.
     */
    public static boolean checkLastLogin(Context c, String act_file, boolean file_chosen, String chosenPath)
    {
        boolean continue_login = true;

        try
        {
            String file_path;

            if ( file_chosen )
            {
                file_path = chosenPath.substring(0, chosenPath.lastIndexOf(File.separator)).concat(File.separator).concat(act_file);
            }
            else
            {
                file_path = act_file;
            }

            // read username and activation key
            File file = new File(file_path);
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);

            String username, activation_key, time_date_0;
            username = br.readLine();
            activation_key = br.readLine();
            time_date_0 = br.readLine();

            fr.close();
            br.close();

            // check if current time is bigger than run before**********************
            String time_date_now = DateFormat.getDateTimeInstance().format(new Date());

            // The fields are cut from fixed character positions, which assumes the default
            // date-time format lays out as dd.MM.yyyy HH:mm. substring(8, 10) then yields only the
            // last two digits of the year. The stored string is cut at the same positions.
            int hours_now = Integer.parseInt(time_date_now.substring(11, 13));
            int mins_now = Integer.parseInt(time_date_now.substring(14, 16));
            int day_now = Integer.parseInt(time_date_now.substring(0, 2));
            int month_now = Integer.parseInt(time_date_now.substring(3, 5));
            int year_now = Integer.parseInt(time_date_now.substring(8, 10));

            int hours_0 = Integer.parseInt(time_date_0.substring(11, 13));
            int mins_0 = Integer.parseInt(time_date_0.substring(14, 16));
            int day_0 = Integer.parseInt(time_date_0.substring(0, 2));
            int month_0 = Integer.parseInt(time_date_0.substring(3, 5));
            int year_0 = Integer.parseInt(time_date_0.substring(8, 10));

            // Compares (year, month, day, hour, minute) in order: each later clause applies only
            // when all earlier fields are equal, so the whole condition holds when now is at or
            // after the stored time. Example: stored 14:05 and now 14:04 on the same day make the
            // last clause false, so continue_login becomes false.
            if ( !(year_now >= year_0 && (year_now != year_0 || month_now >= month_0) &&
                    (year_now != year_0 || month_now != month_0 || day_now >= day_0) &&
                    (year_now != year_0 || month_now != month_0 || day_now != day_0 || hours_now >= hours_0) &&
                    (year_now != year_0 || month_now != month_0 || day_now != day_0 || hours_now != hours_0 || mins_now >= mins_0)) )
            {
                continue_login = false;
            }
            else
            {
                // write new log into activation file*********************************************************************
                File log_file = new File(file_path);
                // The append flag is false, so the record is replaced and keeps its three-line
                // layout.
                FileWriter fw = new FileWriter(log_file, false);
                BufferedWriter out = new BufferedWriter(fw);

                out.write(username + "\n");
                out.write(activation_key + "\n");
                out.write(time_date_now + "\n");

                out.flush();
                out.close();
                String[] paths = {file_path};
                // Asks the media scanner to index the rewritten file so the media store picks up
                // the change.
                MediaScannerConnection.scanFile(c, paths, null, null);
            }

        } catch (Exception e) {
            continue_login = true;
        }

        return continue_login;
    }


    public static boolean validateUserLogin(String login_string)
    {
        if ( !login_string.contains("@") || !login_string.contains(".") ||
                login_string.indexOf("@") <= 0 || login_string.indexOf("@") >= login_string.lastIndexOf(".") - 1 ||
                login_string.lastIndexOf(".") + 2 >= login_string.length() )
        {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Writes username, activation code and last login time as the three lines of the record,
     * replacing earlier content, and returns true once written. With check_consistency set, the
     * username must first pass validateUserLogin; otherwise nothing is written and false is
     * returned. The path follows the same file_chosen rule as the readers, and any exception gives
     * false.
     */
    public static boolean storeUserActivationInfo(Context c, String act_file, String username_string, String activation_code, String last_login_time, boolean check_consistency, boolean file_chosen, String chosenPath)
    {
        boolean act_file_ok = false;

        try {

            // check username and log_key consistency
            if ( !check_consistency || validateUserLogin(username_string) )
            {
                String file_path;

                if ( file_chosen )
                {
                    file_path = chosenPath.substring(0, chosenPath.lastIndexOf(File.separator)).concat(File.separator).concat(act_file);
                }
                else
                {
                    file_path = act_file;
                }

                File log_file = new File(file_path);

                // activation file does not exist!
                if ( !log_file.exists() )
                {
                    log_file.createNewFile();
                }

                // write log into activation file
                FileWriter fw = new FileWriter(log_file, false);
                BufferedWriter out = new BufferedWriter(fw);

                out.write(username_string + "\n");
                out.write(activation_code + "\n");
                out.write(last_login_time + "\n");

                out.flush();
                out.close();
                String[] paths = {file_path};
                MediaScannerConnection.scanFile(c, paths, null, null);

                act_file_ok = true;
            }

        } catch (Exception e) {}

        return act_file_ok;
    }


    /**
     * Builds the key from the current time in five dash-separated parts: the hour times 3 and the
     * minutes, the day times 3, the month times 8, the two-digit year times 3, two character codes
     * from the login, the validity code, then the act_type and extended_mode digits.
     * validateActivation reads these back at fixed positions.
     */
    public static String generateActivation(String login, int valid_yrs, int valid_act, int act_type, int extended_mode)
    {
        // generate time key
        String time_date = DateFormat.getDateTimeInstance().format(new Date());

        // hours
        String time_key_h, time_key_m, time_key;
        // Three times the hour is at most 69, so padding single-digit results keeps this part at
        // two characters; for example hour 2 becomes "06".
        if ( 3 * Integer.parseInt(time_date.substring(11, 13)) < 10 )
        {
            time_key_h = "0".concat(Integer.toString(3 * Integer.parseInt(time_date.substring(11, 13))));
        }
        else
        {
            time_key_h = Integer.toString(3 * Integer.parseInt(time_date.substring(11, 13)));
        }
        time_key_m =  time_date.substring(14, 16);

        time_key = time_key_h.concat(time_key_m);

        // generate date key
        String date_key_d, date_key_m, date_key_y, date_key;
        if ( 3 * Integer.parseInt(time_date.substring(0, 2)) < 10 )
        {
            date_key_d = "0".concat(Integer.toString(3 * Integer.parseInt(time_date.substring(0, 2))));
        }
        else
        {
            date_key_d = Integer.toString(3 * Integer.parseInt(time_date.substring(0, 2)));
        }

        if ( 8 * Integer.parseInt(time_date.substring(3, 5)) < 10 )
        {
            date_key_m = "0".concat(Integer.toString(8 * Integer.parseInt(time_date.substring(3, 5))));
        }
        else
        {
            date_key_m = Integer.toString(8 * Integer.parseInt(time_date.substring(3, 5)));
        }
        // The year part has no padding; a two-digit year of 24 gives "72".
        date_key_y = Integer.toString(3 * Integer.parseInt(time_date.substring(8, 10)));

        date_key = date_key_d.concat( date_key_m.concat( date_key_y ) );

        // generate user key part
        int sum=0;
        // Sums the char values of the login. Only the last two decimal digits of the sum are used,
        // so the sum needs at least two digits or the substring below throws.
        for (int i = 0; i < login.length(); i++)
        {
            char c = login.charAt(i);
            sum += c;
        }

        String login_key_0; char a,b;
        String sum_str = Integer.toString(sum);
        login_key_0 = sum_str.substring(sum_str.length()-2, sum_str.length());
        a = login_key_0.charAt(0);
        b = login_key_0.charAt(1);
        // Joins the numeric codes of the units digit and then the tens digit; digit characters
        // have codes 48 to 57, so each code is two digits. Example: a sum of 517 gives "17", a =
        // '1' (49) and b = '7' (55), so login_key is "5549".
        String login_key = Integer.toString((int)b).concat(Integer.toString((int)a));

        // generate valid years key
        String valid_key = Integer.toString(48 + valid_yrs + 10 * valid_act);

        // generate total key
        String key;
        // With two-digit year and validity parts, the positions are: 0-3 time, 5-8 day and month,
        // 10-11 year, 12-13 code of b, 15-16 code of a, 17-18 validity, 20 act_type and 21
        // extended_mode. Dashes sit at 4, 9, 14 and 19.
        key = time_key.concat("-").concat(date_key.substring(0, 4)).concat("-").concat(date_key.substring(4, date_key.length())).concat(login_key.substring(0, 2)).concat("-").concat(login_key.substring(2, login_key.length()).concat(valid_key)).concat("-").concat(Integer.toString(act_type)).concat(Integer.toString(extended_mode));

        return key;
    }


    /**
     * Checks that act was generated for login. Returns the expiration date as "dd.mm. 20yy" plus
     * the act_type digit, or "UNLIMITED" for validity digit 8. It shows a toast and returns "x"
     * when the login check, the activation window or the expiry fails. With checkActTimeout set,
     * the key must also be used within a window counted from the hour it was generated. A
     * malformed key throws and lands in the catch.
     */
    public static String validateActivation(Context c, String login, String act, boolean checkActTimeout)
    {
        String expiration_date;

        try
        {
            // arrange timekey
            String key_hours;

            // Integer division by 3 undoes the multiplication in generateActivation.
            if ( Integer.parseInt(act.substring(0, 2)) / 3 < 10 )
            {
                key_hours = "0".concat(Integer.toString( Integer.parseInt(act.substring(0, 2)) / 3));
            }
            else
            {
                key_hours = Integer.toString( Integer.parseInt(act.substring(0, 2)) / 3);
            }

            int key_hours_int = Integer.parseInt(key_hours);
            int key_mints_int = Integer.parseInt(act.substring(2, 4));

            // arrange datekey
            String key_day;
            String key_month;

            // key_day and key_month keep their zero padding because they are copied into the
            // returned date string.
            if ( Integer.parseInt(act.substring(5, 7)) / 3 < 10 )
            {
                key_day = "0".concat(Integer.toString( Integer.parseInt(act.substring(5, 7)) / 3));
            }
            else
            {
                key_day = Integer.toString( Integer.parseInt(act.substring(5, 7)) / 3);
            }

            if ( Integer.parseInt(act.substring(7, 9)) / 8 < 10 )
            {
                key_month = "0".concat(Integer.toString( Integer.parseInt(act.substring(7, 9)) / 8));
            }
            else
            {
                key_month = Integer.toString( Integer.parseInt(act.substring(7, 9)) / 8);
            }

            int key_day_int = Integer.parseInt(key_day);
            int key_month_int = Integer.parseInt(key_month);
            int key_year_int = Integer.parseInt(act.substring(10, 12)) / 3;

            // arrange loginkey
            int sum=0;
            for (int i = 0; i < login.length(); i++)
            {
                char ch = login.charAt(i);
                sum += ch;
            }

            String login_key_0; char a,b;
            String sum_str = Integer.toString(sum);
            login_key_0 = sum_str.substring(sum_str.length()-2, sum_str.length());
            a = login_key_0.charAt(0);
            b = login_key_0.charAt(1);

            // check check sum login keys
            int check_key_1 = Integer.parseInt(act.substring(15, 17));
            int check_key_2 = Integer.parseInt(act.substring(12, 14));

            // arrange valid year key
            int valid_key = Integer.parseInt(act.substring(17, 19));

            int extra_years_extracted = 0;
            int extra_days_extracted = 0;
            // Removes up to four tens while the value is 58 or more. extra_days_extracted is added
            // to the hour later, so each step widens the activation window by 6 hours. Example: 69
            // becomes 49 after two steps, giving 12 extra hours.
            for (int i = 0; i < 4; i++)
            {
                if ( valid_key < 58 ) {break;}

                valid_key -= 10; extra_years_extracted++;
            }
            extra_days_extracted = 6 * extra_years_extracted;

            // compare keys
            if (check_key_1 == (int)a && check_key_2 == (int)b)
            {
                // activation keys are equal, we decipher expiration date************************************
                String time_date_now = DateFormat.getDateTimeInstance().format(new Date());

                int hours_now = Integer.parseInt(time_date_now.substring(11, 13));
                int mins_now = Integer.parseInt(time_date_now.substring(14, 16));
                int day_now = Integer.parseInt(time_date_now.substring(0, 2));
                int month_now = Integer.parseInt(time_date_now.substring(3, 5));
                int year_now = Integer.parseInt(time_date_now.substring(8, 10));

                // The validity digit is the character whose code is valid_key, so 49 adds 1 to the
                // year. For one-month keys this string is replaced below.
                expiration_date = key_day.concat(".").concat(key_month).concat(". ").concat("20").concat(Integer.toString(key_year_int + Integer.parseInt(Character.toString((char)valid_key))));

                if ( checkActTimeout )
                {
                    // secondly check timeout of activation
                    boolean timed_out = false;
                    // When the window runs past 24 it wraps into the next day, and the key times
                    // out only on key day + 1 after the wrapped hour and minute. Example:
                    // generated at 20:30 with a 12-hour window gives end hour 8, so it times out
                    // the next day after 08:30. Without a wrap, any other day times out.
                    int end_hours_int = key_hours_int + extra_days_extracted;

                    if ( end_hours_int > 24 )
                    {
                        end_hours_int -= 24;

                        if ( day_now != key_day_int + 1 )
                        {
                            timed_out = false;
                        }
                        else if ( hours_now >= end_hours_int )
                        {
                            if ( hours_now == end_hours_int )
                            {
                                if ( mins_now <= key_mints_int )
                                {
                                    timed_out = false;
                                }
                                else
                                {
                                    timed_out = true;
                                }
                            }
                            else
                            {
                                timed_out = true;
                            }
                        }
                        else
                        {
                            timed_out = false;
                        }

                    }
                    else if ( day_now != key_day_int )
                    {
                        timed_out = true;
                    }
                    else if ( hours_now >= end_hours_int )
                    {
                        if ( hours_now == end_hours_int )
                        {
                            if ( mins_now <= key_mints_int )
                            {
                                timed_out = false;
                            }
                            else
                            {
                                timed_out = true;
                            }
                        }
                        else
                        {
                            timed_out = true;
                        }
                    }

                    if ( timed_out )
                    {
                        makeToast(c, "Time to activate has expired!");
                        return "x";
                    }
                }

                // And thirdly check date of expiration *******************************************************************
                if ( Integer.parseInt(Character.toString((char)valid_key)) == 0 )
                {
                    int new_day, new_year;
                    int new_month;

                    // activation key expires after one month
                    if ( !( ((year_now == key_year_int) && (month_now == key_month_int || (month_now == key_month_int + 1 && day_now <= key_day_int))) || ((year_now == key_year_int + 1) && (month_now == 1 && day_now <= key_day_int)) ) )
                    {
                        makeToast(c, "Activation expired!");
                        return "x";
                    }
                    else
                    {
                        new_day = Integer.parseInt(key_day);
                        new_year = key_year_int;

                        if (key_month_int < 12)
                        {
                            new_month = key_month_int + 1;
                        }
                        else
                        {
                            new_month = 1;
                            new_year = key_year_int + 1;
                        }

                        if (key_month_int == 1)
                        {
                            if (key_day_int > 28)
                            {
                                new_month = 3;
                                new_day = 1;
                            }
                        }

                        expiration_date = Integer.toString(new_day) + "." + Integer.toString(new_month) + ". " + "20" + Integer.toString(new_year);
                    }
                }
                else if ( 8 == Integer.parseInt(Character.toString((char)valid_key)) )
                {
                    return "UNLIMITED";
                }
                else if ( 9 == Integer.parseInt(Character.toString((char)valid_key)) )
                {
                    makeToast(c, "Wrong activation key (reserved)!");
                    return "x";
                }
                else if ( (year_now >= key_year_int + Integer.parseInt(Character.toString((char)valid_key))) && (month_now >= key_month_int) && (day_now > key_day_int) )
                {
                    makeToast(c, "Activation expired!");
                    return "x";
                }

                // Position 20 holds the act_type digit.
                expiration_date = expiration_date.concat(act.substring(20, 21));

            }
            else
            {
                // activation key is wrong
                makeToast(c, "Login data incorrect!");
                expiration_date = "x";
            }

        } catch (Exception e) {
            makeToast(c, "Wrong activation key!");
            expiration_date = "x";
        }

        return expiration_date;
    }


    /**
     * Returns the first line of the record, or "x" when the path cannot be built or the file
     * cannot be read; an empty file gives null. The path rule is the one retrieveActivationKey
     * uses.
     */
    public static String retrieveUsername(String act_file, boolean file_chosen, String filePath)
    {
        String username;

        try
        {
            String file_path;

            if ( file_chosen )
            {
                file_path = filePath.substring(0, filePath.lastIndexOf(File.separator)).concat(File.separator).concat(act_file);
            }
            else
            {
                file_path = act_file;
            }

            // read username
            File file = new File(file_path);
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);

            String rline;
            rline = br.readLine();

            username = rline;

            fr.close();
            br.close();

        } catch (Exception e) {
            username = "x";
        }

        return username;
    }


    /**
     * Called only on the failure paths of validateActivation.
     */
    private static void makeToast(Context c, String note)
    {
        Toast.makeText(c, note, Toast.LENGTH_SHORT).show();
    }

}
