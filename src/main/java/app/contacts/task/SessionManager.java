/*
 * Session and profile service. It reads the locally stored UserProfile through a repository,
 * pushes contact and session changes to the API client and config objects, and starts most remote
 * work on new threads or the AsyncTask thread pool. Results come back through Listener callbacks,
 * mostly on those worker threads, so callers must not assume the UI thread. Two static fields are
 * shared with the helper runnables: cachedKey is filled by UserNameFetcher and sessionStarted is
 * set by SessionActivator. Profile reads mostly go through getProfile, which never throws.
 */
package app.contacts.task;

import android.os.AsyncTask;

import app.api.ApiFacade;
import app.callbacks.DataSource;
import app.callbacks.Listener;
import app.callbacks.SessionService;
import app.config.ConfigProvider;
import app.data.CardDatabase;
import app.errors.ExpiredException;
import app.exceptions.BlockedAccountException;
import app.exceptions.InvalidInputException;
import app.exceptions.LimitReachedException;
import app.exceptions.SuspendedException;
import app.factory.ApiFactory;
import app.logging.ErrorLogger;
import app.payment.ConfigStore;
import app.payment.LocationHelper;
import app.profile.ProfileRepository;
import app.profile.ProfileSyncTask;
import app.remote.ApiClient;
import app.remote.AvailabilityTask;
import app.remote.EmailTask;
import app.remote.UploadTask;
import app.services.ServiceLocator;
import app.storage.Repository;
import app.ui.VerificationCallback;
import model.CountryPhone;
import model.Session;
import model.UserProfile;

public final class SessionManager implements SessionService {

    /**
     * Stays null until a key fetch succeeds, so each loadCachedKey call until then starts a new
     * fetch.
     */
    public static String cachedKey = null;

    public static boolean sessionStarted = false;

    /**
     * Source of the stored profile for load and save, taken from CardDatabase at construction.
     */
    public Repository repository;

    public SessionManager() {
        this.repository = CardDatabase.getRepository();
    }
    // Maps server result codes to the matching exceptions
    @Override
    public void throwForErrorCode(Integer code) throws Exception
    {
        // Unboxing means a null code throws NullPointerException. Any code other than 1, 6, 8 or
        // 10 returns normally, so callers treat it as success.
        int intValue = code;
        if (intValue == 1) {
            throw new Exception();
        } else if (intValue == 6) {
            throw new BlockedAccountException();
        } else if (intValue == 8) {
            throw new SuspendedException();
        } else if (intValue == 10) {
            throw new LimitReachedException();
        }
    }
    @Override
    public void restartSession() {

        // The sync task runs on its own thread and is not awaited, so the logged-in flag may be
        // cleared before the sync finishes.
        ProfileRepository profileRepository = (ProfileRepository)  CardDatabase.getRepository();
            new Thread(new ProfileSyncTask(profileRepository)
            ).start();

        clearRemoteState();
    }
    @Override
    public boolean checkContactDataSafely() {
        try {
            // Any failure of the check, including a load error, is logged and reported as no
            // contact data.
            return hasContactData();
        } catch (Exception e) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
            return false;
        }
    }
    @Override
    public boolean hasContactData() throws Exception {
        UserProfile p = repository.load();
        // Returns false only when there is no usable email and no alternate phone. An email counts
        // as missing when it is null, or when it is empty while phone is set. For example, email
        // "" with phone null returns true, while email null with alternatePhone "" returns false.
        if (p.email == null || (p.email.equals("") && p.phone != null)) {
            if (p.alternatePhone == null || p.alternatePhone.equals("")) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void fetchAuthToken(Listener<String> callback) {

        // All work runs on a new thread, so the callback is called off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiFacade apiService = ApiFactory.getApiFacade();
                    UserProfile p = getProfile();
                    // A non-empty key is returned directly. A null key throws on equals and ends
                    // in the catch, which delivers an empty string.
                    String name = ((ApiClient) apiService).fetchCachedKey(p);
                    if (!name.equals("")) {
                        callback.onResult(name);
                    } else {
                        DataSource ds =  ServiceLocator.getDataSource();
                        // Otherwise the profile's regionCode, street and postalCode feed a contact
                        // lookup. Its result goes to RemoteStringRunnable on another thread,
                        // together with the original callback. Each getProfile call reloads the
                        // profile from the repository.
                        ds.findContacts(
                                getProfile().regionCode,
                                getProfile().street,
                                getProfile().postalCode,
                                false,
                                new Listener<String[]>() {
                                    @Override
                                    public void onResult(String[] result) {
                                        new Thread(new RemoteStringRunnable(SessionManager.this, callback, result)
                                        ).start();
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
                    // The callback still fires on any failure, with an empty string, so callers
                    // must treat empty as no token.
                    callback.onResult("");
                }
            }
        }).start();
    }
    @Override
    public void fetchUserAsync(String id, Listener<UserProfile> callback) {
        UserFetcher r = new UserFetcher(id, callback);
        new Thread(r).start();
    }
    @Override
    public boolean hasActiveProfile() throws Exception {
        try {
            UserProfile p = repository.load();
            // A profileId of 0, the default of a new UserProfile, means no active profile. Load
            // failures are logged and rethrown rather than turned into false.
            return p.profileId != 0;
        } catch (Exception e) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
            throw e;
        }
    }
    @Override
    public String fillPlaceholders(String body) {
        // The 0,0 fallback is kept when the location helper throws, and zero coordinates become
        // empty strings below.
        Session location = new Session(0, 0);
        try {
            location = ((LocationHelper) ConfigProvider.getLocationHelper()).getLocation();
        } catch (Exception ignored) {
        }
        // Replaces every placeholder token. For example, latitude 40.5 gives "40.5", while a
        // latitude of exactly 0 becomes an empty string. A failed profile load inserts id 0.
        return body
                .replaceAll("#usuarioid#", String.valueOf(getProfile().profileId))
                .replaceAll("#lat#", String.valueOf(location.latitude == 0 ? "" : String.valueOf(location.latitude)))
                .replaceAll("#lng#", String.valueOf(location.longitude == 0 ? "" : String.valueOf(location.longitude)));
    }
    @Override
    public UserProfile getProfile() {
        UserProfile p = null;
        try {
            // On failure this logs and returns a fresh UserProfile with profileId 0 instead of
            // throwing.
            p = repository.load();
        } catch (Exception e1) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e1);
            p = new UserProfile();
        }
        return p;
    }
    // Countries with their own domain; all others use the default one
    @Override
    public String getDomainSuffix() {
        // A switch on a String needs a non-null code; a null one throws NullPointerException.
        String countryCode = ConfigProvider.getAppConfig().getCountryCode();
        switch (countryCode) {
            case "AR": case "AU": case "BE": case "BG": case "BO": case "CH":
            case "CL": case "CO": case "CR": case "CY": case "CZ": case "DE":
            case "DK": case "DO": case "EC": case "ES": case "FI": case "FR":
            case "GR": case "GT": case "HN": case "HU": case "IE": case "IL":
            case "IS": case "IT": case "MX": case "NI": case "PA": case "PE":
            case "PH": case "PL": case "PT": case "PY": case "RU": case "SE":
            case "SV": case "US": case "UY": case "VE":
                // Listed codes get a suffix built from the lowercased code, so MX gives the .mx
                // form. GB and UK share the .uk suffix, and unlisted codes such as BR fall back to
                // the .es suffix.
                return "." + countryCode.toLowerCase() + ".messaging.example";
            case "GB": case "UK":
                return ".uk.messaging.example";
            default:
                return ".es.messaging.example";
        }
    }
    @Override
    public void resetSyncState() throws Exception {
        // Only a profile with a non-empty syncToken is changed: its syncState becomes 2 and the
        // repository is saved. Load failures propagate to the caller.
        UserProfile profile = repository.load();
        if (profile != null) {
            if (profile.syncToken != null && !profile.syncToken.equals("")) {
                profile.syncState = 2;
                repository.save();
            }
        }
    }
    @Override
    public void loadCachedKey(Listener<String> callback) {
        // With a cached key, the callback runs at once on the caller's thread. Otherwise
        // UserNameFetcher fills cachedKey on success, or reports an empty string on failure and
        // leaves the cache null, so the next call retries.
        if (cachedKey == null) {
            UserNameFetcher r = new UserNameFetcher(callback);
            new Thread(r).start();
        } else {
            callback.onResult(cachedKey);
        }
    }
    @Override
    public void saveContactInfo(final CountryPhone country, final String phone, final Listener<Exception> onResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Validation runs before anything is stored: a required phone that is null or
                // blank yields InvalidInputException and leaves the config untouched.
                if (country.phoneRequired) {
                    if (phone == null || phone.trim().equals("")) {
                        onResult.onResult(new InvalidInputException());
                        return;
                    }
                }
                try {
                    String countryCode = country.countryCode;
                    String dialCode = country.dialCode;

                    // The config is updated before the remote save, so a failing saveRemote leaves
                    // these values changed while onResult receives the exception.
                    ConfigProvider.getAppConfig().countryCode = countryCode;
                    ConfigProvider.getAppConfig().phoneNumber = phone;
                    // A leading 00 is rewritten to the + form, so 0052 becomes +52; other dial
                    // codes are kept. A null dialCode throws and is reported through onResult.
                    ConfigProvider.getAppConfig().dialPrefix = dialCode.startsWith("00") ? "+" + dialCode.substring(2) : dialCode;

                    UserProfile profile = getProfile();
                    // Remote data is updated only for a profile with a non-zero id; otherwise the
                    // change stays in the config. Null passed to onResult signals success.
                    if (profile != null && profile.profileId != 0) {
                        saveRemote(countryCode, phone);
                    }
                    onResult.onResult(null);
                } catch (Exception e) {
                    onResult.onResult(e);
                }
            }
        }).start();
    }
    private void saveRemote(final String countryCode, final String phone) throws Exception {
        UserProfile profile = getProfile();
        if (profile != null) {
            // Stored lowercased, so MX becomes mx, on the object from getProfile, before the
            // profile repository reloads and the API client refreshes its state.
            profile.countryCode = countryCode.toLowerCase();
            profile.phoneNumber = phone;
            ProfileRepository profileRepo = (ProfileRepository)  CardDatabase.getRepository();
            profileRepo.reload();
            ApiClient apiClient = (ApiClient) ApiFactory.getApiFacade();
            apiClient.refreshState();
        }
    }
    @Override
    public void fetchProfileAsync(String id, Listener<UserProfile> callback) {
        ProfileFetcher r = new ProfileFetcher(id, callback);
        new Thread(r).start();
    }
    @Override
    public void clearRemoteState() {
        ConfigStore config = (ConfigStore)  ConfigProvider.getConfigStore();
        // Only the logged-in flag changes. Both restartSession and LogoutCallback rely on this.
        config.setLoggedIn(false);
    }
    @Override
    public void saveSessionAsync(String hash, Listener<Exception> callback) {
        SessionActivator activator = new SessionActivator(hash, callback);
        new Thread(activator).start();
    }
    @Override
    public void sendVerificationEmail(String phone, VerificationCallback callback) throws Exception {
        UserProfile p = repository.load();
        int attempts = p.loginAttempts;
        // Checked before the count is incremented: a loginAttempts value of 3 or more throws
        // ExpiredException without looking at phone or email.
        if (attempts > 2) {
            throw new ExpiredException();
        } else {
            p.loginAttempts = attempts + 1;
            // The phone must match exactly. A null stored phone gives InvalidInputException, while
            // a null argument with a stored phone throws NullPointerException from compareTo.
            if (p.phone == null || p.phone.compareTo(phone) != 0) {
                throw new InvalidInputException();
            } else if (p.email == null || p.email.equals("")) {
                throw new Exception("El email del usuario no est\u00e1 asignado en el perfil.");
            } else {
                String email = p.email;
                // EmailTask sends on the shared thread pool, so this returns before sending
                // completes and reports through callback.
                new EmailTask(email, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }
    @Override
    public void uploadFile(String path, String destination, String filename, final String hash, final String pushNotificationHash, boolean uploadOnly, final Listener<Integer> onResult) throws Exception {
        filename = ((LoadingHelper) ServiceLocator.getLoadingHelper()).md5(filename);
        // uploadOnly picks the .up suffix. Otherwise the country suffix from getDomainSuffix is
        // appended to path, which needs a country code.
        String suffix = uploadOnly ? ".up" : getDomainSuffix();

        new UploadTask(
                path + suffix,
                destination,
                filename,
                new Listener<Integer>() {
                    @Override
                    public void onResult(final Integer result) {
                        // Only a result of 0 triggers follow-up work: a non-empty hash activates a
                        // session, otherwise a non-empty push hash sends a server push. In both
                        // cases the upload result is forwarded afterwards, whatever exception the
                        // follow-up reports. Other results, and 0 with neither hash, are forwarded
                        // at once.
                        if (result.intValue() == 0) {
                            if (hash != null && !hash.equals("")) {
                                saveSessionAsync(hash, new Listener<Exception>() {
                                    @Override
                                    public void onResult(Exception exception) {
                                        onResult.onResult(result);
                                    }
                                });
                            } else if (pushNotificationHash != null && !pushNotificationHash.equals("")) {
                                sendServerPush(pushNotificationHash, new Listener<Exception>() {
                                    @Override
                                    public void onResult(Exception exception) {
                                        onResult.onResult(result);
                                    }
                                });
                            } else {
                                onResult.onResult(result);
                            }
                        } else {
                            onResult.onResult(result);
                        }
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    @Override
    public void checkRegistered(String phone, final Listener<Boolean> callback) throws Exception {
        // AvailabilityTask does the lookup on the shared thread pool and reports through callback.
        new AvailabilityTask(phone, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void sendServerPush(String hash, Listener<Exception> callback) {
        ServerPushWorker pushWorker = new ServerPushWorker(hash, callback);
        new Thread(pushWorker).start();
    }
}
