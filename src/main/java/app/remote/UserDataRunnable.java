/*
 * Logs in with the given credentials, copies the returned profile's fields into the session
 * profile and saves it. It then reports the profile id, or an ExpiredException, to an optional
 * callback. Every failure, whether in the fetch or the save, is logged and reported as
 * ExpiredException. The callback runs on whatever thread runs this runnable.
 */
package app.remote;

import app.callbacks.Callback;
import app.contacts.task.SessionManager;
import app.core.ServiceLocator;
import app.data.ProfileRepository;
import app.db.CardDatabase;
import app.exceptions.ExpiredException;
import app.logging.ErrorLogger;
import model.UserProfile;

public final class UserDataRunnable implements Runnable {

    public final ApiClient repository;
    public String login;
    public String password;
    public Callback<Integer> callback;

    public UserDataRunnable(ApiClient repository, String login, String password, Callback callback) {
        this.repository = repository;
        this.login = login;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            UserProfile profile = repository.fetchProfile(login, password);
            // The session profile is changed in place, and only the fields listed below are
            // replaced; the rest keep their earlier values.
            UserProfile session = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
            session.profileId = profile.profileId;
            session.firstName = profile.firstName;
            session.lastName = profile.lastName;
            session.photoPath = profile.photoPath;
            session.avatarUrl = profile.avatarUrl;
            session.email = profile.email;
            session.alternatePhone = profile.alternatePhone;
            session.nationalId = password;
            session.failedCalls = 1;
            ((ProfileRepository) CardDatabase.getProfileRepository()).save();

            if (callback != null) {
                // onSuccess runs only after the save has returned without an exception.
                callback.onSuccess(profile.profileId);
            }
        } catch (Exception e) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);

            if (callback != null) {
                callback.onError(new ExpiredException());
            }
        }
    }
}
