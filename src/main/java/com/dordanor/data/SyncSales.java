/*
 * Fetches lists of sales from several API endpoints and writes them into the local database. Each
 * method builds a GET ApiCall and sends it through API.call, then parses the returned stream with
 * parseSales. Only when the parsed response reports success does it store the result with
 * populateSales and return true. A null stream, null parse result or unsuccessful response returns
 * false and leaves the database untouched. URI, IO, login and invalid-request errors propagate as
 * the declared exceptions.
 */
package com.dordanor.data;

import android.content.Context;

import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Sale;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;
import com.dordanor.core.util.exceptions.InvalidApiRequestException;
import com.dordanor.core.util.exceptions.NotLoggedInException;
import com.dordanor.core.util.sql.DordaNorDB;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
* utility class to decouple the syncing of sales api data from the activity responsible for 
* supplying the sales
* 
*/
public class SyncSales {

	private static final String TAG = SyncSales.class.getName();

	/**
	 * Requests at most 25 sales with their sections at the given image size. For example, the size
	 * "large" gives "sales?limit=25&include_sections=true&image_size=large".
	 */
	public static boolean syncFirst5(String apiImageSize,
			BitmapLruCache bCache, Context context) throws URISyntaxException,
			IOException, NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		ApiCall ac = new ApiCall(String.format(
				"sales?limit=25&include_sections=true&image_size=%s", apiImageSize),
				ApiCallType.GET, false, context);
		
		// API version 1 is set before the call. syncAll, syncCollection and syncActive never call
		// setVersion, so they use whatever version ApiCall holds by default.
		ac.setVersion(1);
		InputStream is = API.call(ac);
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				// A new database helper is created for each successful sync and receives the
				// parsed list.
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult());
				synced = true;
			}
		}

		return synced;
	}

	/**
	 * Same request as syncFirst5 but with no limit and no setVersion call.
	 */
	public static boolean syncAll(String apiImageSize, Context context) throws URISyntaxException,
			IOException, NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		InputStream is = API.call(new ApiCall(String.format("sales?include_sections=true&image_size=%s", apiImageSize), ApiCallType.GET, false, context));
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult());
				synced = true;
			}
		}

		return synced;
	}

	/**
	 * Collection endpoint with only the image size parameter and no sections flag.
	 */
	public static boolean syncCollection(String apiImageSize,
			Context context) throws URISyntaxException, IOException,
			NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		InputStream is = API.call(new ApiCall(String.format(
				"sales/collection?image_size=%s", apiImageSize), ApiCallType.GET,
				false, context));
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult());
				synced = true;
			}
		}

		return synced;
	}

	/**
	 * Active-sales endpoint with only the image size parameter and no version set.
	 */
	public static boolean syncActive(String apiImageSize,
			Context context) throws URISyntaxException, IOException,
			NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		InputStream is = API.call(new ApiCall(String.format(
				"sales/active?image_size=%s", apiImageSize), ApiCallType.GET,
				false, context));
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult());
				synced = true;
			}
		}

		return synced;
	}

	public static boolean syncHolidayBox(String apiImageSize,
			Context context) throws URISyntaxException, IOException,
			NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		// Requests the holiday endpoint with no query parameters, using API version 1.
		ApiCall ac = new ApiCall(String.format(
				"sales/holiday", apiImageSize),
				ApiCallType.GET, false, context);
		ac.setVersion(1);
		InputStream is = API.call(ac);
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult());
				synced = true;
			}
		}

		return synced;
	}

	public static boolean syncHolidaySales(String apiImageSize,
			Context context) throws URISyntaxException, IOException,
			NotLoggedInException, InvalidApiRequestException {

		boolean synced = false;
		// get sales and populate db
		DordaNorResponse<ArrayList<Sale>> gsr;
		// Holiday-sales endpoint, also with API version 1 and no query parameters.
		ApiCall ac = new ApiCall(String.format(
				"sales/c/holidaysales", apiImageSize),
				ApiCallType.GET, false, context);
		ac.setVersion(1);
		InputStream is = API.call(ac);
		if (is != null) {
			gsr = DordaNorJsonParser.parseSales(is);
			if (gsr != null && gsr.isSuccess()) {
				// Every returned sale is flagged as cyber week before it is stored. populateSales
				// is then called with an extra true argument, unlike the other sync methods.
				for (Sale s : gsr.getResult()) {
					s.setIsCyberWeek(true);
				}
				DordaNorDB db = new DordaNorDB(context);
				db.populateSales(gsr.getResult(), true);
				synced = true;
			}
		}

		return synced;
	}

}
