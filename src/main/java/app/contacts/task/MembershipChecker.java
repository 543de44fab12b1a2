/*
 * Runnable that reports true or false to its listener from the session's profile. It answers false
 * at once without a profile or when the profile already has a non-blank phone number; otherwise it
 * asks the shared LoadingHelper for the country phone list and answers true only when the entry
 * whose code equals the profile's countryCode is enabled. The answer may arrive on this thread or
 * on the loader's thread.
 */
package app.contacts.task;

import java.util.ArrayList;

import app.callback.Listener;
import app.locator.ServiceLocator;
import app.ui.MembershipResultListener;

import model.CountryPhone;
import model.UserProfile;

public final class MembershipChecker implements Runnable {
    public final SessionManager session;
    public final Listener<Boolean> callback;

    public MembershipChecker(SessionManager sessionManager, MembershipResultListener listener) {
        this.session = sessionManager;
        this.callback = listener;
    }

    @Override
    public final void run() {
        UserProfile profile = this.session.getProfile();
        if (profile == null) {
            this.callback.onResult(Boolean.valueOf(false));
            return;
        }
        String phone = profile.phoneNumber;
        // A phone of only spaces counts as missing, so the check goes on.
        if (phone != null && !phone.trim().equals("")) {
            this.callback.onResult(Boolean.valueOf(false));
            return;
        }

        ((LoadingHelper) ServiceLocator.getItemLoader()).loadItems(new Listener<ArrayList<CountryPhone>>() {
            @Override
            public void onResult(ArrayList<CountryPhone> items) {
                // When the list is null or no entry has the profile's country code, the answer is
                // false.
                if (items != null) {
                    String code = profile.countryCode;
                    int index = -1;
                    int i = 0;
                    // Linear search for the first entry whose code equals countryCode; a null
                    // countryCode never matches because equals is called on the entry's code.
                    while (true) {
                        if (i >= items.size()) {
                            break;
                        } else if (((CountryPhone) items.get(i)).code.equals(code)) {
                            index = i;
                            break;
                        } else {
                            i++;
                        }
                    }

                    if (index != -1) {
                        if (((CountryPhone) items.get(index)).enabled) {
                            MembershipChecker.this.callback.onResult(Boolean.valueOf(true));
                        } else {
                            MembershipChecker.this.callback.onResult(Boolean.valueOf(false));
                        }
                        return;
                    }
                }
                MembershipChecker.this.callback.onResult(Boolean.valueOf(false));
            }
        });
    }
}
