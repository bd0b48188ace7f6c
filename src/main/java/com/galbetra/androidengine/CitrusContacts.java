/*
 * Builds a JSON array string of the device's contacts on a background thread and caches it in a
 * static field for callers who poll getContacts. init creates the shared instance, records the
 * requested field codes and starts the first load. getContacts returns the cached string, or
 * starts a new load and returns null when nothing is cached or a reload was requested. The static
 * flags started and bNeedReload keep a new task from launching while one is running. Each entry
 * holds an id and, when found, a name, phone, email and contact URI, which loadContactPhoto turns
 * into a Bitmap.
 */
package com.galbetra.androidengine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.io.InputStream;

public class CitrusContacts
{
	static final String TAG = "CitrusContacts";
	
	/**
	 * Field codes that callers pass to init; values 0 to 47 index the indices array, whose size is
	 * CONTACTS_VALUE_MAX.
	 */
	private static final int CONTACTS_VALUE_FIRSTNAME = 0;
	private static final int CONTACTS_VALUE_LASTNAME = 1;
	private static final int CONTACTS_VALUE_MIDDLENAME = 2;
	private static final int CONTACTS_VALUE_PREFIX = 3;
	private static final int CONTACTS_VALUE_SUFFIX = 4;
	private static final int CONTACTS_VALUE_NICKNAME = 5;
	private static final int CONTACTS_VALUE_FIRSTNAMEPHONETIC = 6;
	private static final int CONTACTS_VALUE_LASTNAMEPHONETIC = 7;
	private static final int CONTACTS_VALUE_MIDDLENAMEPHONETIC = 8;
	private static final int CONTACTS_VALUE_ORGANIZATION = 9;
	private static final int CONTACTS_VALUE_JOBTITLE = 10;
	private static final int CONTACTS_VALUE_DEPARTMENT = 11;
	private static final int CONTACTS_VALUE_EMAIL = 12;
	private static final int CONTACTS_VALUE_BIRTHDAY = 13;
	private static final int CONTACTS_VALUE_NOTE = 14;
	private static final int CONTACTS_VALUE_CREATIONDATE = 15;
	private static final int CONTACTS_VALUE_MODIFICATIONDATE = 16;
	private static final int CONTACTS_VALUE_ADDRESS = 17;
	private static final int CONTACTS_VALUE_ADDRESS_STREET = 18;
	private static final int CONTACTS_VALUE_ADDRESS_CITY = 19;
	private static final int CONTACTS_VALUE_ADDRESS_STATE = 20;
	private static final int CONTACTS_VALUE_ADDRESS_ZIP = 21;
	private static final int CONTACTS_VALUE_ADDRESS_COUNTRY = 22;
	private static final int CONTACTS_VALUE_ADDRESS_COUNTRYCODE = 23;
	private static final int CONTACTS_VALUE_DATE = 24;
	private static final int CONTACTS_VALUE_DATE_ANNIVERSARY = 25;
	private static final int CONTACTS_VALUE_PERSONTYPE_PERSON = 26;
	private static final int CONTACTS_VALUE_PERSONTYPE_ORGANIZATION = 27;
	private static final int CONTACTS_VALUE_PHONENUMBER = 28;
	private static final int CONTACTS_VALUE_PHONENUMBER_MOBILE = 29;
	private static final int CONTACTS_VALUE_PHONENUMBER_IPHONE = 30;
	private static final int CONTACTS_VALUE_PHONENUMBER_MAIN = 31;
	private static final int CONTACTS_VALUE_PHONENUMBER_HOMEFAX = 32;
	private static final int CONTACTS_VALUE_PHONENUMBER_WORKFAX = 33;
	private static final int CONTACTS_VALUE_PHONENUMBER_OTHERFAX = 34;
	private static final int CONTACTS_VALUE_PHONENUMBER_PAGER = 35;
	private static final int CONTACTS_VALUE_IMS_NAME_YAHOO = 36;
	private static final int CONTACTS_VALUE_IMS_NAME_JABBER = 37;
	private static final int CONTACTS_VALUE_IMS_NAME_MSN = 38;
	private static final int CONTACTS_VALUE_IMS_NAME_ICQ = 39;
	private static final int CONTACTS_VALUE_IMS_NAME_AIM = 40;
	private static final int CONTACTS_VALUE_IMS_NAME_QQ = 41;
	private static final int CONTACTS_VALUE_IMS_NAME_GOOGLETALK = 42;
	private static final int CONTACTS_VALUE_IMS_NAME_SKYPE = 43;
	private static final int CONTACTS_VALUE_IMS_NAME_FACEBOOK = 44;
	private static final int CONTACTS_VALUE_IMS_NAME_GADUGADU = 45;
	private static final int CONTACTS_VALUE_FIRSTLASTNAME = 46;
	private static final int CONTACTS_VALUE_FIRSTMIDDLELASTNAME = 47;

	private static final int CONTACTS_VALUE_MAX = 48;

	//Images
	private static final int CONTACTS_VALUE_IMAGE = 255;

	/**
	 * One slot per field code below CONTACTS_VALUE_MAX; _init resets every slot to -1 whenever it
	 * receives a non-empty array.
	 */
	int[] indices = null;
	boolean bAllowImages = false;
	/**
	 * Set by a forced getContacts call and cleared each time a load task is launched.
	 */
	private static boolean bNeedReload;
	/**
	 * True while a load task runs; it is set before the task is launched and cleared at the end of
	 * doInBackground, even after an exception.
	 */
	private static boolean started;
	private static CitrusContacts instance;
	
	/**
	 * Creates the shared instance on first use and forwards to it; the result is always 1.
	 */
	public static int init(int[] arr, Context context)
	{
		if(instance == null) 
			instance = new CitrusContacts();
		return instance._init(arr, context);
	}
	private int _init(int[] arr, Context context)
	{
		// A null or empty array leaves the previous field settings and image flag untouched.
		if(arr != null && arr.length > 0)
		{
			indices = new int[CONTACTS_VALUE_MAX];
			for(int i = 0; i < CONTACTS_VALUE_MAX; i++)
				indices[i] = -1;
			bAllowImages = false;
			for(int i = 0; i < arr.length; i++)
			{
				int fieldNum = arr[i];
				// all name parts map to the combined name field
				if(fieldNum == CONTACTS_VALUE_FIRSTNAME || 
						fieldNum == CONTACTS_VALUE_LASTNAME || 
						fieldNum == CONTACTS_VALUE_MIDDLENAME ||
						fieldNum == CONTACTS_VALUE_FIRSTLASTNAME ||
						fieldNum == CONTACTS_VALUE_FIRSTMIDDLELASTNAME)
					fieldNum = CONTACTS_VALUE_FIRSTMIDDLELASTNAME;
				else if(fieldNum == CONTACTS_VALUE_IMAGE)
				{
					// Code 255 only enables images and is never stored, so it never indexes the
					// 48-slot array.
					bAllowImages = true;
					continue;
				}

				indices[fieldNum] = -1;
			}
		}

		// Only the first call, with nothing cached and no task running, starts a load; later loads
		// are started by getContacts.
		if(_contactJson == null && started == false)
		{
			started = true;
			new CitrusContactsTask().execute(context, null);
			bNeedReload = false;
		}
			
		return 1;
	}

	private static String _contactJson;
	
	/**
	 * Returns null until init has created the instance; a non-zero bForce requests a fresh load.
	 */
	public static String getContacts(Context context, int bForce)
	{
		CitrusContacts inst = CitrusContacts.instance;
		if(inst == null)
			return null;
		return inst._getContacts(context, bForce);
	}
	/**
	 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
	 * again; e.g. a\"b becomes a\\\"b. Other characters, such as newlines, pass through unchanged.
	 */
	private static String safeString(String str)
	{
		if(str.contains("\\"))
			str = str.replace("\\", "\\\\");
		if(str.contains("\""))
			return str.replace("\"", "\\\"");
		return str;
	}
	private class CitrusContactsTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... args) 
		{
			try
			{
				Context context = (Context)args[0];
				ContentResolver cr = context.getContentResolver();
				// A null projection and selection return every column of every contact.
				Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
				if (cur != null)
				{
					StringBuffer sbJson = new StringBuffer();
					sbJson.append("[");
					if (cur.getCount() > 0)
					{
						int item_id_col = cur.getColumnIndex(ContactsContract.Contacts._ID);
						int item_name_col = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						int item_hasPhone_col = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
						// Rows with a null id are skipped because the id keys the per-contact
						// phone and email queries.
						while (cur != null && cur.moveToNext()) 
						{
							String id = cur.getString(item_id_col);
							if(id == null)
								continue;
							
							String name = null, num = null, email = null, thumbUrl = null;
							name = cur.getString(item_name_col);

							int hasPhone = cur.getInt(item_hasPhone_col);
							if(hasPhone > 0)
							{
								Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
								if(phoneCur != null)
								{
									// Each row overwrites num, so only the last phone number
									// returned is kept.
									while(phoneCur.moveToNext())
									{
										num = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									}
									phoneCur.close();
								}
							}

							Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);
							if(emailCur != null)
							{
								// As with phones, only the last email address returned is kept.
								while(emailCur.moveToNext())
								{
									email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								}
								emailCur.close();
							}

							/* Contact URI; the photo itself is loaded on demand via loadContactPhoto */
							Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));
							if(photoUri != null)
								thumbUrl = photoUri.toString();

							// Each optional field closes the previous value's quote before writing
							// its key, and the closing append ends the last value; e.g. id 7 with
							// name Ann yields {"id":"7","name":"Ann"},.
							sbJson.append("{\"id\":\"").append(safeString(id));
							if(name != null)
								sbJson.append("\",\"name\":\"").append(safeString(name));
							if(num != null)
								sbJson.append("\",\"phone\":\"").append(safeString(num));
							if(email != null)
								sbJson.append("\",\"email\":\"").append(safeString(email));
							if(thumbUrl != null)
								sbJson.append("\",\"image_uri\":\"").append(safeString(thumbUrl));
							
							sbJson.append("\"},");
						}
					}
					cur.close();
					sbJson.append("]");
					// The string is published only after the whole cursor has been read, so
					// readers see either the previous string or the complete new one.
					_contactJson = sbJson.toString();
				}
			}
			catch(Exception e)
			{
			}
			// Cleared outside the try, so a failed load does not stop later getContacts calls from
			// starting another.
			started = false;
			return null;
		}
	}
	
	private String _getContacts(Context context, int bForce)
	{
		// The request is kept in the static flag, so if a task is already running, the first call
		// after it ends starts another load.
		if(bForce != 0)
			bNeedReload = true;
		
		String json = _contactJson;
		// While a task runs, whatever is cached (possibly null) is returned; otherwise the cache
		// is returned only when no reload is pending.
		if((json != null && bNeedReload == false) || started == true)
			return json;
		
		started = true;
		bNeedReload = false;
		new CitrusContactsTask().execute(context, null);
		return null;
	}
	
	/**
	 * cUri is an image_uri value from the JSON, and true asks for the high-resolution photo when
	 * one exists; returns null when the contact has no photo.
	 */
	public static Bitmap loadContactPhoto(String cUri, Context context)
	{
		Uri photoUri = Uri.parse(cUri);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri, true);
		if (input != null)
		{
			Bitmap contPhoto = BitmapFactory.decodeStream(input);
			try
			{
				input.close();
			}
			catch(Exception e)
			{
			}
			return contPhoto;
		}
		return null;
	}
}
