/*
 * Keeps the app's local SQLite copy of user, fms, beats, retail, item, distributor, tsos and
 * scheme data plus retailer orders, and turns query results into delimited strings. The add
 * methods insert one row each and report success by comparing the insert's row id with -1. The get
 * methods read rows and join them, mostly as "name || id" records each ended by "#". Orders are
 * keyed by date, beat id and retail id together. addOrder creates them with status "no",
 * updateStatus switches them to "yes", and the listing methods turn that into upload labels. Each
 * data method reassigns the shared db field before using it.
 */
package in.zenradex.soordermanagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * The getters read columns by position, so changing the column order in onCreate shifts what every
 * index-based getString call below returns.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * A different file name makes the helper open a separate database file, and the file under the
     * old name stays on the device.
     */
    private static final String DATABASE_NAME = "so_db_7.db";
    /**
     * Shared handle, overwritten at the start of each data method by getReadableDatabase or
     * getWritableDatabase.
     */
    SQLiteDatabase db;
    private final Context context;

    public DatabaseHelper(Context context)
    {
            // Schema version 9: raising it makes the helper call onUpgrade, which drops and
            // rebuilds every table.
            super(context, DATABASE_NAME, null, 9);
            this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
            // No table has a primary key or unique constraint, so calling an add method twice with
            // the same values stores a duplicate row.
            db.execSQL("CREATE TABLE user(user_name varchar(15), socode varchar(10), pass_word varchar(10), con_file_name varchar(50))");
            db.execSQL("CREATE TABLE fms(fmcode varchar(10), fm_name varchar(50), so_code varchar(10))");
            db.execSQL("CREATE TABLE beats(beat_id integer, beat_name varchar(60), fmcode varchar(10), so_code varchar(10))");
            db.execSQL("CREATE TABLE retail(retail_id INTEGER, shop_name varchar(50), contact_no varchar(10), address text, category varchar(5), beat_id INTEGER, fmcode varchar(50), status varchar(10), so_code varchar(10))");
            db.execSQL("CREATE TABLE item(item_id INTEGER, short_name varchar(15), status varchar(10))");
            // An order is identified by order_date, beat_id and retail_id together. items and
            // quantity hold whatever delimited text the caller passes. status starts as "no" and
            // becomes "yes" through updateStatus.
            db.execSQL("CREATE TABLE retail_order(order_date date, beat_id INTEGER, retail_id BIGINT, items text, quantity text, remark varchar(100),  status varchar(10))");
            db.execSQL("CREATE TABLE distributor(distributor_id INTEGER, party_name varchar(100), party_code varchar(30), fmcode varchar(10), socode varchar(10), party_city varchar(50), so_code varchar(10))");
            db.execSQL("CREATE TABLE tsos(so_id INTEGER, so_name varchar(100), socode varchar(10))");
            db.execSQL("CREATE TABLE scheme(scheme_id INTEGER, scheme_code varchar(100), scheme_name varchar(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each upgrade, whatever the old version, drops all nine tables and recreates them through
        // onCreate, so stored users and orders are lost. DROP TABLE without IF EXISTS fails if any
        // of these tables is absent.
        db.execSQL("DROP TABLE user");
        db.execSQL("DROP TABLE fms");
        db.execSQL("DROP TABLE beats");
        db.execSQL("DROP TABLE retail");
        db.execSQL("DROP TABLE item");
        db.execSQL("DROP TABLE retail_order");
        db.execSQL("DROP TABLE distributor");
        db.execSQL("DROP TABLE tsos");
        db.execSQL("DROP TABLE scheme");
        onCreate(db);
    }

    /**
     * Empties all nine tables but keeps their schema, so afterwards checkUserExist returns false
     * and getUser has no row to read.
     */
    public void clearDB()
    {
        db = this.getWritableDatabase();
        db.execSQL("DELETE FROM  user");
        db.execSQL("DELETE FROM fms");
        db.execSQL("DELETE FROM beats");
        db.execSQL("DELETE FROM retail");
        db.execSQL("DELETE FROM item");
        db.execSQL("DELETE FROM retail_order");
        db.execSQL("DELETE FROM distributor");
        db.execSQL("DELETE FROM tsos");
        db.execSQL("DELETE FROM scheme");
    }

    /**
     * Reports whether at least one user row is stored. getUser throws without such a row, so this
     * check belongs before it.
     */
    public boolean checkUserExist()
    {
        String columns[] = new String[]{"user_name"};
        db = this.getReadableDatabase();
        Cursor cursor = db.query("user", columns, null, null, null, null, null);
        int user_count = cursor.getCount();
        cursor.close();
        if(user_count > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * msg carries three fields split on "####": user name, socode and con_file_name, in that
     * order. Fewer than three pieces throws ArrayIndexOutOfBoundsException before anything is
     * written. The password arrives as a separate argument.
     */
    public boolean addUser(String msg, String password_value)
        {
            String TEMP[] = msg.split("####");
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("user_name",TEMP[0]);
            cv.put("socode",TEMP[1]);
            cv.put("pass_word",password_value);
            cv.put("con_file_name",TEMP[2]);
            // insert returns the new row id, or -1 when SQLite rejects the row, and that
            // comparison is the only failure signal these add methods give.
            boolean createSuccessful = db.insert("user", null, cv) != -1;
            return createSuccessful;
        }

    /**
     * Returns column 1 of the first user row, which by the CREATE TABLE order is socode. On an
     * empty user table moveToFirst finds nothing and getString throws.
     */
    public String getUser()
    {
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from user", null);
        cursor.moveToFirst();
        String socode = cursor.getString(1);
        cursor.close();
        return socode;
    }

    /**
     * Returns the first stored password, or an empty string when no user row exists.
     */
    public String getPass()
    {
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select pass_word from user", null);
        String result = "";
        if(cursor.moveToNext())
        {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Same pattern as getPass for con_file_name: first row's value, or an empty string on an empty
     * table.
     */
    public String getConFile()
    {
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select con_file_name from user", null);
        String result = "";
        if(cursor.moveToNext())
        {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * retailid and beat_id go through Integer.parseInt, so a blank or non-numeric value throws
     * NumberFormatException and nothing is inserted.
     */
    public boolean addRetail(String retailid, String shop_name, String contact_no, String address, String category, String beat_id, String fmcode, String status, String so_code)
        {
            int id = Integer.parseInt(retailid);
            int beat_id_value = Integer.parseInt(beat_id);
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("retail_id", id);
            cv.put("shop_name", shop_name);
            cv.put("contact_no", contact_no);
            cv.put("address", address);
            cv.put("category", category);
            cv.put("beat_id", beat_id_value);
            cv.put("fmcode", fmcode);
            cv.put("status", status);
            cv.put("so_code", so_code);
            boolean createSuccessful = db.insert("retail", null, cv) != -1;
            return createSuccessful;
        }

    public boolean addItem(String item_id, String short_name, String status)
        {
            int item_id_value = Integer.parseInt(item_id);
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("item_id", item_id_value);
            cv.put("short_name", short_name);
            cv.put("status", status);
            boolean createSuccessful = db.insert("item", null, cv) != -1;
            return createSuccessful;
        }

    public boolean addBeat(String beat_id, String beat_name, String fm_code, String so_code)
        {
            int beatid = Integer.parseInt(beat_id);
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("beat_id", beatid);
            cv.put("beat_name", beat_name);
            cv.put("fmcode", fm_code);
            cv.put("so_code", so_code);
            boolean createSuccessful = db.insert("beats", null, cv) != -1;
            return createSuccessful;
        }

    public boolean addFm(String fm_code, String fm_name, String so_code)
    {
        db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("fmcode", fm_code);
        cv.put("fm_name", fm_name);
        cv.put("so_code", so_code);
        boolean createSuccessful = db.insert("fms", null, cv) != -1;
        return createSuccessful;
    }

    /**
     * Gives the same value as getUser, but returns an empty string instead of throwing when no
     * user is stored.
     */
    public String getSoCode()
    {
        db = this.getReadableDatabase();
        String result = "";
        Cursor cursor = db.rawQuery("Select socode from user", null);
        if(cursor.moveToNext())
        {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists fms rows whose so_code matches the stored user's socode, each as "fm_name || fmcode#".
     * For example, rows (F1, North) and (F2, South) give "North || F1#South || F2#". No match
     * gives an empty string, and because Java's split drops the trailing empty piece, splitting on
     * "#" yields one entry per row.
     */
    public String getFM()
    {
        String result = "";
        db = this.getReadableDatabase();
        String socode = getUser();
        Cursor cursor = db.rawQuery("Select "+"* from fms WHERE so_code = ?", new String[]{String.valueOf(socode)});
        while(cursor.moveToNext())
        {
            String fm_id = cursor.getString(0);
            String fmname = cursor.getString(1);
            String temp = fmname+" || "+fm_id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }
    /**
     * Builds "scheme_name || scheme_id#" from columns 2 and 0, leaving out scheme_code in column
     * 1.
     */
    public String getScheme()
    {
        String result = "";
        db = this.getReadableDatabase();
        getUser();
        Cursor cursor = db.rawQuery("Select * from scheme", null);
        while(cursor.moveToNext())
        {

            String scheme_id = cursor.getString(0);
            String scheme_name = cursor.getString(2);
            String temp = scheme_name+" || "+scheme_id;
            System.out.println("scheem is "+temp);
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Same format as getFM, but over every fms row with no socode filter.
     */
    public String getFMAll()
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select "+"* from fms", null);
        while(cursor.moveToNext())
        {
            String fm_id = cursor.getString(0);
            String fmname = cursor.getString(1);
            String temp = fmname+" || "+fm_id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Same as getFM, with the socode supplied by the caller instead of read from the user table.
     */
    public String getFMTso(String socode)
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select "+"* from fms WHERE so_code = ?", new String[]{String.valueOf(socode)});
        while(cursor.moveToNext())
        {
            String fm_id = cursor.getString(0);
            String fmname = cursor.getString(1);
            String temp = fmname+" || "+fm_id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Parsing beat_id first means only an integer reaches the concatenated WHERE clause, and a
     * non-numeric value throws NumberFormatException. The output is "shop_name || retail_id#" for
     * each retailer on that beat.
     */
    public String getRetail(String beat_id)
    {
        System.out.println("beat  id is "+beat_id);
        int result_id = Integer.parseInt(beat_id);
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from retail WHERE beat_id = "+result_id, null);
        while(cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String shop_name = cursor.getString(1);
            String temp = shop_name+" || "+id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Beats assigned to the given fmcode, as "beat_name || beat_id#".
     */
    public String getFmBeats(String fm_code)
    {
        System.out.println("fm code is "+fm_code);
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beats WHERE fmcode = ?", new String[]{String.valueOf(fm_code)});
        while(cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String temp = name+" || "+id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Filters beats by so_code instead of fmcode, with the same output format.
     */
    public String getTsoBeats(String socode)
    {
        System.out.println("tso code is "+socode);
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beats WHERE so_code = ?", new String[]{String.valueOf(socode)});
        while(cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String temp = name+" || "+id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * True when at least one order row matches the date, beat and retailer. The ids are parsed and
     * turned back into text, so "07" is looked up as "7", and non-numeric input throws.
     */
    public boolean checkOrder(String beat_id_string, String retail_id_string, String order_date)
    {
        int beat_id = Integer.parseInt(beat_id_string);
        int retail_id = Integer.parseInt(retail_id_string);
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from retail_order WHERE order_date=? AND beat_id=? AND retail_id=?", new String[]{String.valueOf(order_date), String.valueOf(beat_id), String.valueOf(retail_id)});
        int count = cursor.getCount();
        cursor.close();
        System.out.println("Order ount is "+count);
        if (count == 0)
        {
            return  false;
        }
        else
        {
            return  true;
        }
    }

    public String getAllItems()
    {
        db = this.getReadableDatabase();
        // Only items whose status is exactly 'ACTIVE' (SQLite's default text comparison is
        // case-sensitive), sorted by short_name, each followed by "#".
        Cursor cursor = db.rawQuery("Select short_name from item WHERE status='ACTIVE' ORDER BY(short_name)", null);
        String result = "";
        while(cursor.moveToNext())
        {
            result = result + cursor.getString(0)+"#";
        }
        cursor.close();
        return  result;
    }

    /**
     * New orders always start with status "no", which getOrdersByDate shows as Not Uploaded and
     * getTodaysOrders as Created. getTodaysOrders queries zero-padded year-month-day text and
     * getOrdersByDate rebuilds year-month-day from its argument, so rows whose order_date uses
     * another form are not found by them.
     */
    public boolean addOrder(String order_date, String beat_id, String retaiid, String items, String quantity, String remarks)
        {
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("order_date", order_date);
            cv.put("beat_id", beat_id);
            cv.put("retail_id", retaiid);
            cv.put("items", items);
            cv.put("quantity", quantity);
            cv.put("remark", remarks);
            cv.put("status", "no");
            boolean createSuccessful = db.insert("retail_order", null, cv) != -1;
            return createSuccessful;
        }

    /**
     * Rewrites items, quantity and remark on every row matching the key but leaves status alone,
     * so an order already marked "yes" keeps it.
     */
    public boolean updateOrder(String order_date, String beat_id, String retaiid, String items, String quantity, String remarks)
        {
            db = this.getWritableDatabase();
            String [] whereArgs = {order_date,beat_id,retaiid};
            ContentValues cv = new ContentValues();
            cv.put("items", items);
            cv.put("quantity", quantity);
            cv.put("remark", remarks);
            boolean createSuccessful = db.update("retail_order", cv, "order_date=? AND beat_id=? AND retail_id=?", whereArgs) != -1;
            return createSuccessful;
        }

    /**
     * Marks every order matching the key as uploaded by setting status to "yes".
     */
    public void updateStatus(String order_date, String beat_id, String retaiid)
    {
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("UPDATE retail_order SET status = 'yes'  WHERE order_date=? AND beat_id=? AND retail_id=?", new String[]{String.valueOf(order_date), String.valueOf(beat_id), String.valueOf(retaiid)});
        // rawQuery is lazy; reading the count runs the update
        cursor.getCount();
        cursor.close();
    }

    /**
     * Returns "items#quantity#remark" from the first matching order. With no match, moveToFirst is
     * false and getString throws, so the key must be known to exist, for example through
     * checkOrder.
     */
    public String getOrderDetails(String order_date, String beat_id, String retaiid)
    {
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select items, quantity, remark from retail_order WHERE order_date=? AND beat_id=? AND retail_id=?", new String[]{String.valueOf(order_date), String.valueOf(beat_id), String.valueOf(retaiid)});
        String result = "";
        cursor.moveToFirst();
        result = cursor.getString(0)+"#"+cursor.getString(1)+"#"+cursor.getString(2);
        System.out.println(result);
        cursor.close();
        return  result;
    }

    /**
     * date arrives as day/month/year separated by "/" and is reordered to year-month-day by taking
     * parts 2, 1 and 0. The parts are not padded, so a one-digit day stays one digit, and fewer
     * than three parts throws.
     */
    public String getOrdersByDate(String date, String beat_id)
    {
        String date_value = "";
        String temp[] = date.split("/");
        date_value = temp[2]+"-"+temp[1]+"-"+temp[0];
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select retail_id, status from retail_order WHERE order_date=? AND beat_id=?", new String[]{date_value, String.valueOf(beat_id)});
        String result = "";
        // Each order is listed as "shop_name || retail_id || ( status )", and records end with
        // "##" rather than the single "#" used elsewhere. Any status other than "no", compared
        // ignoring case, shows as Uploaded.
        while(cursor.moveToNext())
        {
            String retail_id = cursor.getString(0);
            String status = cursor.getString(1);
            if(status.equalsIgnoreCase("no"))
            {
                status = "Not Uploaded";
            }
            else
            {
                status = "Uploaded";
            }
            // One extra query per order. getShopName returns an empty string for a retail_id with
            // no retail row.
            String shop_name = getShopName(retail_id);
            System.out.println("name is"+shop_name);
            String temp_data = shop_name +" || "+retail_id+" || ( "+status+" )";
            result = result+temp_data+"##";
        }
        System.out.println("Output value : "+result);
        cursor.close();
        return  result;
    }

    /**
     * When several retail rows share the id, the loop keeps the last one read. No match gives an
     * empty string.
     */
    public String getShopName(String id)
    {
        db = this.getReadableDatabase();
        String result = "";
        Cursor cursor = db.rawQuery("Select shop_name from retail WHERE retail_id=?", new String[]{String.valueOf(id)});
        while(cursor.moveToNext())
        {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a status line for every retailer on every stored beat for the device's current date,
     * as "beat_name |0| shop_name |0| status || ". A retailer with no order that day is Pending,
     * one with status "no" is Created, and any other status is Uploaded.
     */
    public String getTodaysOrders()
    {
        Calendar cal = Calendar.getInstance();
        int temp_year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1. Months 1 to 9 then get a leading zero, so 3
        // becomes "03", matching the zero-padded year-month-day text the orders are looked up by.
        int temp_month = cal.get(Calendar.MONTH) +1;
        String temp_month_value = "0";
        if(temp_month == 10 || temp_month == 11 || temp_month == 12)
        {
            temp_month_value = String.valueOf(temp_month);
        }
        else
        {
            temp_month_value = "0"+String.valueOf(temp_month);
        }
        int temp_date_int = cal.get(Calendar.DAY_OF_MONTH);
        String temp_date_string = "";
        // Days above 9 stay as they are, and days 1 to 9 get a leading zero, e.g. 7 becomes "07".
        if(temp_date_int > 9)
        {
            temp_date_string = String.valueOf(temp_date_int);
        }
        else
        {
            temp_date_string = "0"+temp_date_int;
        }
        System.out.println("Date  is "+String.valueOf(temp_year)+"-"+temp_month_value+"-"+temp_date_string);
        String date_current = String.valueOf(temp_year)+"-"+temp_month_value+"-"+temp_date_string;
        String result = "";
        db = this.getReadableDatabase();
        // Cursors nest three deep: beats, then the retailers of each beat, then the day's order
        // for each retailer. The inner ones are closed inside their loops, so at most one of each
        // kind is open at a time.
        Cursor cursor = db.rawQuery("Select * from beats", null);
        while(cursor.moveToNext())
        {
            String beat_id = cursor.getString(0);
            String beat_name = cursor.getString(1);
            Cursor cursor_retail = db.rawQuery("Select * from retail WHERE beat_id = "+beat_id, null);
            while(cursor_retail.moveToNext())
            {
                String retail_id = cursor_retail.getString(0);
                String shop_name = cursor_retail.getString(1);
                Cursor curso = db.rawQuery("Select status from retail_order WHERE order_date='"+date_current+"' AND beat_id='"+beat_id+"' AND retail_id='"+retail_id+"'", null);
                String status = "";
                // If several orders match, only the first row's status decides the label.
                if(curso.getCount() == 0)
                {
                    status = "Pending";
                }
                else
                {
                    curso.moveToFirst();
                    String temp_result = curso.getString(0);
                    if(temp_result.equalsIgnoreCase("no"))
                    {
                        status = "Created";
                    }
                    else
                    {
                        status = "Uploaded";
                    }
                }
                curso.close();
                String temp_value = beat_name + " |0| " +shop_name + " |0| " +status;
                result = result + temp_value + " || ";
            }
            cursor_retail.close();
        }
        cursor.close();
        System.out.println("Sent");
        return result;
    }
    /**
     * Every beat regardless of fmcode or so_code, as "beat_name || beat_id#".
     */
    public String getBeat()
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beats", null);
        while(cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String temp = name+" || "+id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Beats for the given so_code, as "beat_name || beat_id#".
     */
    public String getBeatTso(String socode)
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from beats WHERE so_code = ?", new String[]{String.valueOf(socode)});
        while(cursor.moveToNext())
        {
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String temp = name+" || "+id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Only distributor_id is parsed, so a non-numeric id throws NumberFormatException. The socode
     * and so_code columns are filled from two separate arguments.
     */
    public boolean addDistributor(String distributor_id, String party_name, String party_code, String fmcode, String socode, String party_city, String so_code)
    {
        int id = Integer.parseInt(distributor_id);
        db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("distributor_id", id);
        cv.put("party_name", party_name);
        cv.put("party_code", party_code);
        cv.put("fmcode", fmcode);
        cv.put("socode", socode);
        cv.put("party_city", party_city);
        cv.put("so_code", so_code);
        boolean createSuccessful = db.insert("distributor", null, cv) != -1;
        return createSuccessful;
    }
    /**
     * id is parsed as an integer and throws on non-numeric input; name and socode are stored as
     * given.
     */
    public boolean addTso(String id, String name, String socode)
    {
        int value = Integer.parseInt(id);
        db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("so_id", value);
        cv.put("so_name", name);
        cv.put("socode", socode);
        boolean createSuccessful = db.insert("tsos", null, cv) != -1;
        return createSuccessful;
    }
    /**
     * id is parsed as an integer and throws on non-numeric input; code and name are stored as
     * given.
     */
    public boolean addScheme(String id, String code, String name)
    {
        int value = Integer.parseInt(id);
        db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("scheme_id", value);
        cv.put("scheme_code", code);
        cv.put("scheme_name", name);
        boolean createSuccessful = db.insert("scheme", null, cv) != -1;
        return createSuccessful;
    }
    /**
     * Reads columns 1, 5, 3 and 0, so each record is "party_name || party_city || fmcode ||
     * distributor_id#". party_code, socode and so_code are left out.
     */
    public String getDistributor()
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from distributor", null);
        while(cursor.moveToNext())
        {
            String distributor_id = cursor.getString(0);
            String party_name = cursor.getString(1);
            String fmcode = cursor.getString(3);
            String party_city = cursor.getString(5);
            String temp = party_name+" || "+party_city + " || "+fmcode+" || "+distributor_id;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * Records are "so_id || so_name || socode#", with the id first, unlike the name-first format
     * of the other lists.
     */
    public String getTso()
    {
        String result = "";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from tsos", null);
        while(cursor.moveToNext())
        {
            String tso_id = cursor.getString(0);
            String so_name = cursor.getString(1);
            String socode = cursor.getString(2);
            String temp = tso_id+" || "+so_name + " || "+socode;
            result = result+temp+"#";
        }
        cursor.close();
        return result;
    }

    /**
     * True when any tsos row has exactly this socode.
     */
    public boolean checkTso(String code)
    {
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from tsos WHERE socode=?", new String[]{String.valueOf(code)});
        int count = cursor.getCount();
        cursor.close();
        System.out.println("TSO Count is "+count);
        if (count == 0)
        {
            return  false;
        }
        else
        {
            return  true;
        }
    }
}
