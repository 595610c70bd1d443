package com.dordanor.core.util;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dordanor.Constants;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.Order;
import com.dordanor.beans.OrderItem;

import org.json.JSONObject;

/**
 * Static wrapper over the analytics tracker. Every call does nothing until init has run. Failures
 * are swallowed so that tracking never breaks the calling screen.
 */
public final class Event {
	
	/**
	 * DordaNor Tracker
	 */
	private static EasyTracker easyTracker = null;

    /**
     * Logging
     */
    private static final String TAG = Event.class.getName();
    
	/**
	 * @param ctx Android Context
	 */
	public static void init(final Context ctx){
		
		Event.easyTracker = EasyTracker.getInstance(ctx);
		
	}

	/**
	 * @param event Event name
	 */
	public static void save(final String event){
		
		// A null label is passed through to the event unchanged.
		Event.save(event, (String)null);
		
	}

	/**
	 * @param event Event name
	 * @param label Event label
	 */
	public static void save(final String event, final String label){
		
		try{

			// Events raised before init are dropped, not queued.
			if (Event.easyTracker != null){
			
				Event.easyTracker.send(MapBuilder.createEvent("android_action", event, label, null).build());
			
			}

		}catch (Exception ex){
			
			// Exceptions are logged only when this flag is set, and they are never rethrown.
			if (Constants.THROW_CAUGHT_EXCEPTIONS){
				Log.e(TAG, "SAVE EVENT", ex);
			}
			
		}

	}

	/**
	 * @param event Event name
	 * @param parameters Event parameters
	 */
	public static void save(final String event, final JSONObject parameters){
		
		try{

			if (Event.easyTracker != null){
			
				// Only the "page_name" key is sent, as the label; other parameters are ignored. A
				// null parameters object throws inside the try, so the event is dropped.
				Event.easyTracker.send(MapBuilder.createEvent("android_action", event, parameters.has("page_name") ? parameters.getString("page_name") : null, null).build());
			
			}

		}catch (Exception ex){
			
			if (Constants.THROW_CAUGHT_EXCEPTIONS){
				Log.e(TAG, "SAVE EVENT", ex);
			}
			
		}

	}

	/**
	 * @param order Order
	 */
	public static void saveTransaction(final Order order){
		
		try{

			if (Event.easyTracker != null && order != null){
				
				// A missing amount, tax or shipping value is reported as 0. The currency is always
				// USD.
				Event.easyTracker.send(MapBuilder.createTransaction(order.getDisplayOrderId(), "Android", order.getAmountCharged() != null ? order.getAmountCharged().doubleValue() : 0D, order.getTaxCharged() != null ? order.getTaxCharged().doubleValue() : 0D, order.getShippingCharged() != null ? order.getShippingCharged().doubleValue() : 0D, "USD").build());

			}

		}catch (Exception ex){
			
			if (Constants.THROW_CAUGHT_EXCEPTIONS){
				Log.e(TAG, "SAVE TRANSACTION", ex);
			}
			
		}
		
	}

	/**
	 * @param order Order
	 * @param item Current purchased item
	 */
	public static void saveItemInTransaction(final Order order, final CartItem item){
		
		try{

			if (Event.easyTracker != null && order != null && item != null){
			
				for (final OrderItem orderItem : order.getItems()){
				
					// Only the order item that matches this item is sent. A null quantity throws
					// here. The exception is caught, and nothing more is sent for this order.
					if (item.getProductOptionId() != null && item.getProductOptionId().equals(orderItem.getProductOptionId())){
						Event.easyTracker.send(MapBuilder.createItem(order.getDisplayOrderId(), item.getName(), item.getProductOptionId() != null ? item.getProductOptionId().toString() : "", null, item.getPrice() != null ? item.getPrice().doubleValue() : 0D, item.getQuantity().longValue(), "USD").build());
					}
				
				}

			}

		}catch (Exception ex){
			
			if (Constants.THROW_CAUGHT_EXCEPTIONS){
				Log.e(TAG, "SAVE ITEM IN TRANSACTION", ex);
			}
			
		}
		
	}

}
