/*
 * Serializable user attributes whose fields all start as null, so an unset value can be told apart
 * from zero or empty; holds five Integer fields and five free-text String slots.
 */
package jp.co.ralnolor.NttO2oSdk.data;

import java.io.Serializable;

public class UserInfo implements Serializable{
    private static final long SERIAL_ID = -6088445835132366812L;
    public Integer Gender = null;
    public Integer Yob = null;
    public Integer Mob = null;
    public Integer Dob = null;
    public Integer Area = null;
    public String Temp1 = null;
    public String Temp2 = null;
    public String Temp3 = null;
    public String Temp4 = null;
    public String Temp5 = null;
}
