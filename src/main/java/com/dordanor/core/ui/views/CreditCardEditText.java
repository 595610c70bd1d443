/*
 * Reformats the card number into space-separated digit groups each time a key is released. The
 * text is split on spaces and the groups rejoined, so CreditCardUtil can detect the card type.
 * Each existing group is then cut into chunks of that group's limit or copied as it is, and the
 * rebuilt string replaces the field's text.
 */
package com.dordanor.core.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dordanor.core.util.CreditCardUtil;

public class CreditCardEditText extends EditText {

    
    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A double space gives an empty part, which is appended as nothing.
        String[] parts = this.getText().toString().split(" ");
        String partsRepresentation = TextUtils.join("", parts);
        // The joined digits are used because CreditCardUtil.isNumber rejects spaces. Type 1 is the
        // code getCardType returns for numbers starting 34 or 37.
        long cardType = CreditCardUtil.getCardType(partsRepresentation);
        StringBuilder creditNum = new StringBuilder();
        // American Express numbers are grouped 4-6-5, all others 4-4-4-4
        if (cardType == 1L) {
            int count = 0;
            for (String part : parts) {
                // The group index sets the limit: 4 digits for group 0, 6 for group 1, 5 for group
                // 2, and back to 4 for any later group.
                int max = 4;
                if (count == 1) {
                    max = 6;
                } else if (count == 2) {
                    max = 5;
                }
                if (part.length() > max) {
                    // An overlong group is cut into chunks of the same max, and a space follows
                    // each full chunk. For example, with max 4, "41111" becomes "4111 1", so the
                    // next digit extends the new short group.
                    for (int i = 0; i < part.length(); i += max) {
                        String newPart = part.substring(i, part.length() > i + max ? i + max : part.length());
                        creditNum.append(newPart);
                        if (newPart.length() == max) {
                            creditNum.append(" ");
                        }
                    }
                } else if (part.length() == max) {
                    creditNum.append(part);
                    // No trailing space while deleting
                    if (count < 2 && keyCode != KeyEvent.KEYCODE_DEL) {
                        creditNum.append(" ");
                    }
                } else {
                    creditNum.append(part);
                }
                count++;
            }
        } else {
            int count = 0;
            for (String part : parts) {
                int max = 4;
                if (part.length() > max) {
                    for (int i = 0; i < part.length(); i += max) {
                        String newPart = part.substring(i, part.length() > i + max ? i + max : part.length());
                        creditNum.append(newPart);
                        if (newPart.length() == max) {
                            creditNum.append(" ");
                        }
                    }
                } else if (part.length() == max) {
                    creditNum.append(part);
                    // After 4 digits, groups 0 to 2 get a space, and a complete fourth group gets
                    // none.
                    if (count < 3 && keyCode != KeyEvent.KEYCODE_DEL) {
                        creditNum.append(" ");
                    }
                } else {
                    creditNum.append(part);
                }
                count++;
            }
        }

        // Clearing the field and then appending the rebuilt string replaces whatever the user
        // typed.
        this.setText("");
        this.append(creditNum.toString());
        
        return super.onKeyUp(keyCode, event);
    }
    
}
