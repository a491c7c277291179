/*
 * Lets the user pick a country, type a phone number, check it with libphonenumber and open a
 * WhatsApp chat to it, keeping the five most recently used numbers in a LitePal table shown as a
 * list. onViewCreated wires views and listeners through bindViews; loadData loads the recent list
 * and, once ever, walks a three-step guide after a 200 ms background wait. The send button, the
 * keyboard Done action and tapping a saved contact all call startWhatsAppChat, which saves a valid
 * contact and so reloads the list. The phoneInvalid flag ties the error state shown on the clear
 * button to the text watcher that resets it.
 */
package app.status.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContactAdapter;
import app.dialog.MessageDialog;
import app.fragment.LazyLoadFragment;
import app.ads.AnalyticsLogger;
import app.util.ThreadHelper;
import app.util.CommonUtils;
import app.util.ThrottledClickListener;

import com.hbb20.CountryCodePicker;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.ContactInfo;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import flags.FlagStore;

import io.michaelrocks.libphonenumber.android.NumberParseException;

import razerdp.basepopup.BasePopupWindow;

import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

public class ContactFragment extends LazyLoadFragment {

    public ImageView clearButton;
    public EditText phoneInput;
    public TextView sendButton;
    public ContactAdapter contactAdapter;
    public CountryCodePicker countryPicker;
    public View emptyView;
    public Activity activity;
    public MessageDialog guidePopup;
    /**
     * Set when input is empty or fails validation; the text watcher clears it on the next edit and
     * swaps the clear icon back.
     */
    public boolean phoneInvalid;

    public ContactFragment() {

    }

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void loadData() {
        loadRecentContacts();
        // The 200 ms sleep runs as a background task; the done step then checks isVisible so the
        // guide never opens over a hidden fragment.
        ThreadHelper.getDeferredManager().when(() -> {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).done(result -> {
            if (!isVisible()) {
                return;
            }
            // The flag is set right after step 0 starts, so leaving mid-guide still counts as
            // shown and the guide never repeats.
            if (!FlagStore.isSet("contact_guide")) {
                showGuide(0);
                // mark as guided.
                FlagStore.setFlag("contact_guide");
            }
        });
    }

    @Override
    public void onShown() {
        super.onShown();
    }

    public final void loadRecentContacts() {
        // keep only the 5 most recently used contacts
        ThreadHelper.getDeferredManager().when(() -> {
            // Rows come newest first, so anything past index 4 is oldest; with 7 rows, indexes 5
            // and 6 are deleted from the database and indexes 0 to 4 are returned.
            List<ContactInfo> contactInfoList = LitePal.order("updateTime desc")
                .find(ContactInfo.class);
            if (contactInfoList.size() > 5) {
                List<ContactInfo> subList = contactInfoList.subList(5, contactInfoList.size());
                for (ContactInfo contactInfo : subList) {
                    contactInfo.delete();
                }
                contactInfoList = contactInfoList.subList(0, 5);
            }
            return contactInfoList;
        }).done(contactInfoList -> {
            // The empty view is made visible when at least one contact exists and hidden
            // otherwise; the adapter is only updated in the non-empty case.
            if (contactInfoList != null && contactInfoList.size() > 0) {
                emptyView.setVisibility(View.VISIBLE);
                contactAdapter.setContacts(contactInfoList);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_contact;
    }

    @Override
    public void setupViews(int type) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }


    public final void startWhatsAppChat(ContactInfo contactInfo) {
        // log
        if (!FlagStore.isSet("contact_click_open_whatsapp")) {
            AnalyticsLogger.getInstance(MApp.getAppContext())
                .logLongEvent("点击打开WhatsApp_1", "功能页", 0L);
            // mark is clicked.
            FlagStore.setFlag("contact_click_open_whatsapp");
        }
        // Without the WhatsApp package the method returns before validating or saving anything.
        if (!CommonUtils.isPackageInstalled(activity, "com.whatsapp")) {
            return;
        }
        if (isValidPhone(contactInfo)) {
            // The target is the dialling code joined to the typed number, e.g. phone code "44" and
            // number "7700900123" give "447700900123".
            CommonUtils.shareToWhatsApp(activity,
                    contactInfo.getPhoneCode() + contactInfo.getPhoneNumber(), "");
            // update the contact update time.
            saveContact(contactInfo);
        } else {
            // Invalid numbers switch the clear button to the error icon and show a prompt hint;
            // nothing is saved.
            phoneInvalid = true;
            clearButton.setImageResource(R.drawable.wa_search_closed);
            phoneInput.setHint(R.string.please_enter_phone_number);
        }
    }

    public final void saveContact(ContactInfo newContact) {
        ThreadHelper.getDeferredManager().when(() -> {
            // A contact is matched by phone code plus number; a match only gets a fresh
            // updateTime, so a repeated number does not add a row here, and loadRecentContacts
            // afterwards re-sorts and trims to five.
            List<ContactInfo> infoList = LitePal
                .where("phoneCode = ? and phoneNumber = ?", newContact.getPhoneCode(),
                    newContact.getPhoneNumber()).find(ContactInfo.class);
            if (infoList != null && infoList.size() > 0) {
                ContactInfo existContact = infoList.get(0);
                existContact.setUpdateTime(System.currentTimeMillis());
                existContact.update(existContact.getId());
            } else {
                newContact.save();
            }
        }).done(result -> {
           loadRecentContacts();
        });
    }

    public final boolean isValidPhone(ContactInfo contactInfo) {
        // Parsing uses the ISO region code from the picker, not the dialling code, so a number
        // typed without its prefix is read for the selected country; a parse error counts as
        // invalid.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(MApp.getAppContext());
        try {
            String countryCode = contactInfo.getCountryCode();
            String number = contactInfo.getPhoneNumber();
            boolean isValid = phoneUtil.isValidNumber(phoneUtil.parse(number, countryCode));
            if (isValid) {
                return true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void showGuide(final int step) {
        // Stops the chain when the fragment is hidden, including a step started from a previous
        // step's dismissal.
        if (MApp.getAppContext() == null) return;
        if (!isVisible()) return;
        guidePopup = new MessageDialog(activity, (dialog) -> {
            // The dialog callback only dismisses; onDismiss moves to the next step. Step 2 ends the chain.
            if (step == 0) {
                dialog.dismiss();
            } else if (step == 1) {
                dialog.dismiss();
            } else if (step == 2) {
                dialog.dismiss();
            }
        });
        // Because advancing happens on dismiss, closing a step by any means moves on; each new
        // step replaces the guidePopup field.
        guidePopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (step == 0) {
                    guidePopup.dismiss();
                    showGuide(1);
                } else if (step == 1) {
                    guidePopup.dismiss();
                    showGuide(2);
                } else if (step == 2) {
                    guidePopup.dismiss();
                }
            }
        });
        // The popup sits below its anchor, shifted right by half its own width; the anchor is the
        // country picker, phone field or send button for steps 0, 1 and 2.
        guidePopup.setOffsetX(guidePopup.getWidth() / 2);
        guidePopup.setPopupGravity(Gravity.BOTTOM);
        if (step == 0) {
            guidePopup.setMessage(getResources().getString(R.string.guide_select_country));
            guidePopup.showPopupWindow(countryPicker);
        } else if (step == 1) {
            guidePopup.setMessage(getResources().getString(R.string.guide_enter_phone_number));
            guidePopup.showPopupWindow(phoneInput);
        } else if (step == 2) {
            guidePopup.setMessage(getResources().getString(R.string.guide_start_chat));
            guidePopup.showPopupWindow(sendButton);
        }
    }

    public final void bindViews(View view) {
        countryPicker = view.findViewById(R.id.country_picker);
        emptyView = view.findViewById(R.id.empty_view);
        RecyclerView contactList = view.findViewById(R.id.contact_list);
        sendButton = view.findViewById(R.id.send_button);
        clearButton = view.findViewById(R.id.clear_button);
        phoneInput = view.findViewById(R.id.phone_input);

        // Scrolling is turned off in both directions; the list only ever receives up to five rows
        // from loadRecentContacts.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        contactList.setLayoutManager(linearLayoutManager);
        // Clicking the phone field logs a one-time first-click event plus an event on every click;
        // it does not change the input.
        phoneInput.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // log
                if (!FlagStore.isSet("contact_click_phone")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext())
                        .logLongEvent("点击输入号码_1", "功能页", 0L);
                    // mark is clicked.
                    FlagStore.setFlag("contact_click_phone");
                }
                AnalyticsLogger.getInstance(MApp.getAppContext())
                    .logStringEvent("直接聊天页", "点击", "号码输入框");
            }
        });
        clearButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                phoneInput.setText("");
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first edit after an error restores the clear icon; later edits skip the
                // image change.
                if (phoneInvalid) {
                    phoneInvalid = false;
                    clearButton.setImageResource(R.drawable.wa_search_clear);
                }
            }
        });
        phoneInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // An empty field shows the error state and returns true to consume Done; a non-empty
            // one builds a contact from the picker and text, starts the chat, and falls through to
            // return false.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (phoneInput.getText().length() <= 0) {
                    phoneInvalid = true;
                    clearButton.setImageResource(R.drawable.wa_search_closed);
                    phoneInput.setHint(R.string.please_enter_phone_number);
                    return true;
                }
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setCountryCode(countryPicker.getSelectedCountryNameCode());
                contactInfo.setCountryName(countryPicker.getSelectedCountryName());
                contactInfo.setPhoneCode(countryPicker.getSelectedCountryCode());
                contactInfo.setPhoneNumber(phoneInput.getText().toString());
                contactInfo.setUpdateTime(System.currentTimeMillis());
                startWhatsAppChat(contactInfo);
            }
            return false;
        });
        sendButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Same flow as the Done action, plus an analytics event before the chat starts.
                if (phoneInput.getText().length() > 0) {
                    AnalyticsLogger.getInstance(MApp.getAppContext())
                        .logStringEvent("直接聊天页", "点击", "发起聊天");
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setCountryCode(countryPicker.getSelectedCountryNameCode());
                    contactInfo.setCountryName(countryPicker.getSelectedCountryName());
                    contactInfo.setPhoneCode(countryPicker.getSelectedCountryCode());
                    contactInfo.setPhoneNumber(phoneInput.getText().toString());
                    contactInfo.setUpdateTime(System.currentTimeMillis());
                    startWhatsAppChat(contactInfo);
                } else {
                    phoneInvalid = true;
                    clearButton.setImageResource(R.drawable.wa_search_closed);
                    phoneInput.setHint(R.string.please_enter_phone_number);
                }
            }
        });

        contactAdapter = new ContactAdapter(activity, new ContactAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ContactInfo contactInfo) {
                // set country
                countryPicker.setCountryForNameCode(contactInfo.getCountryCode());
                phoneInput.setText(contactInfo.getPhoneNumber());
                startWhatsAppChat(contactInfo);
            }
        });
        contactList.setAdapter(contactAdapter);

        // The picker starts on the device locale's region code.
        final String country = Locale.getDefault().getCountry();
        countryPicker.setCountryForNameCode(country);
        countryPicker.setOnCountryChangeListener(() -> {
            // log
            if (!FlagStore.isSet("contact_click_country")) {
                // Like the other listeners, a one-time first-use event is logged, then a general
                // event on every country change.
                AnalyticsLogger.getInstance(MApp.getAppContext())
                    .logLongEvent("点击选择国家_1", "功能页", 0L);
                // mark is clicked.
                FlagStore.setFlag("contact_click_country");
            }
            AnalyticsLogger.getInstance(MApp.getAppContext())
                .logStringEvent("直接聊天页", "点击", "选择国家");
        });
    }

}
