/*
 * Mutable profile record read and saved through the repository by the session code and passed to
 * the API client. The full constructor sets 26 fields from its arguments, and all other fields
 * keep their declared defaults. The no-arg constructor gives profileId 0, which hasActiveProfile
 * reads as no active profile, and turns several flags on.
 */
package model;

public final class UserProfile {

    public String token;

    /**
     * 0 means no stored profile: SessionManager skips remote saves for it and hasActiveProfile
     * returns false.
     */
    public int profileId;

    public String firstName;
    public String lastName;
    public String nationalId;
    public String photoPath;
    /**
     * hasContactData counts this as contact data when the email is missing.
     */
    public String alternatePhone;
    public String email;

    public String phone;
    /**
     * A non-empty syncToken lets resetSyncState set syncState to 2 and save.
     */
    public String syncToken;
    public int syncState;

    public String gender;
    public String birthDate;
    public boolean newsletterOptIn;
    public boolean pushEnabled;
    public boolean verified;
    public boolean active;
    public boolean smsEnabled;
    public boolean locationShared;
    public boolean notificationsEnabled = true;

    public int pendingCount = 0;
    public int failedCalls = 0;
    public int totalCalls = 0;
    /**
     * sendVerificationEmail reads and increments this, and throws ExpiredException once it is 3 or
     * more.
     */
    public int loginAttempts;

    /**
     * street, postalCode and the regionCode below are sent to the contact lookup in
     * SessionManager.fetchAuthToken.
     */
    public String street = null;
    public String postalCode = null;
    public String city = null;
    public String address = null;
    public String province = null;

    public long userNumber = 0;
    public String nickname;
    /**
     * SessionManager.saveRemote sets this field, lowercased, together with phoneNumber.
     */
    public String countryCode;
    public String regionCode;
    public String phoneNumber;
    public int level = 1;
    public String avatarUrl;
    public String bio;

    public String nationality;
    public String documentNumber;

    public boolean termsAccepted;
    public boolean emailVerified;
    public boolean phoneVerified;

    public String surname;
    public String timeZone;
    public int rating;
    public long createdAt;
    public long lastSyncTime;
    public int retryCount;
    public int score;
    public int age;

    public int status = 0;

    /**
     * Parameters follow a different order from the fields, and many are Strings, so swapped
     * arguments still compile. For example, phone comes after documentNumber and before token.
     */
    public UserProfile(
            int profileId,
            String firstName,
            String lastName,
            String nationalId,
            String photoPath,
            String alternatePhone,
            String email,
            String syncToken,
            int syncState,
            String gender,
            String birthDate,
            boolean newsletterOptIn,
            boolean pushEnabled,
            boolean verified,
            boolean active,
            boolean smsEnabled,
            boolean locationShared,
            String nationality,
            boolean termsAccepted,
            String documentNumber,
            String phone,
            String token,
            boolean emailVerified,
            boolean phoneVerified,
            int age,
            String bio
    ) {
        this.profileId = profileId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nationalId = nationalId;
        this.photoPath = photoPath;
        this.alternatePhone = alternatePhone;
        this.email = email;
        this.syncToken = syncToken;
        this.syncState = syncState;
        this.gender = gender;
        this.birthDate = birthDate;
        this.newsletterOptIn = newsletterOptIn;
        this.pushEnabled = pushEnabled;
        this.verified = verified;
        this.active = active;
        this.smsEnabled = smsEnabled;
        this.locationShared = locationShared;
        this.nationality = nationality;
        this.termsAccepted = termsAccepted;
        this.documentNumber = documentNumber;
        this.phone = phone;
        this.token = token;
        this.emailVerified = emailVerified;
        this.phoneVerified = phoneVerified;
        this.age = age;
        this.bio = bio;
    }

    /**
     * newsletterOptIn, pushEnabled, smsEnabled, locationShared, termsAccepted, active and verified
     * start true here, whereas the full constructor takes them from its arguments.
     */
    public UserProfile() {
        this.syncState = 0;
        this.active = true;
        this.verified = true;
        this.age = 0;
        this.bio = null;
        this.profileId = 0;
        this.newsletterOptIn = true;
        this.pushEnabled = true;
        this.smsEnabled = true;
        this.locationShared = true;
        this.termsAccepted = true;
    }
}
