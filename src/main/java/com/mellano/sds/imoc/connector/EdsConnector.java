/*
 * Client for the gateway, shared across the process, that sends Spring RestTemplate requests. It
 * logs in through /auth and fetches JSON resources. A CookieManager installed as the default
 * CookieHandler stores cookies from responses and resends them on later HttpURLConnection
 * requests. After each call, any cookie outside the session set is expired. Logging in clears all
 * cookies, sends credential headers and reads the token from the attEDSEnc cookie. GET calls carry
 * the identity, version and device headers from buildHeaders, and their JSON is parsed with Gson
 * using custom Date and Double deserializers. The POST call sends a form body with user and token
 * headers.
 */
package com.mellano.sds.imoc.connector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellano.sds.imoc.DateFormatter;
import com.mellano.sds.imoc.PreferenceKey;
import com.mellano.sds.imoc.connector.response.AlertedApplicationsResponse;
import com.mellano.sds.imoc.connector.response.AotsTicketResponse;
import com.mellano.sds.imoc.connector.response.ApplicationUpdateResponse;
import com.mellano.sds.imoc.connector.response.NotificationRegistrationResponse;
import com.mellano.sds.imoc.connector.response.OmsDashboardResponse;
import com.mellano.sds.imoc.connector.response.UserProfileResponse;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.AotsTicket;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.dto.AuthInfo;
import com.mellano.sds.imoc.dto.DateDeserializer;
import com.mellano.sds.imoc.dto.DoubleDeserializer;
import com.mellano.sds.imoc.dto.OmsDashboard;
import com.mellano.sds.imoc.dto.UserProfile;
import com.google.gson.GsonBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class EdsConnector {
    /**
     * One instance, replaced only when a different application context is seen.
     */
    private static EdsConnector instance;
    /**
     * Only these cookies survive between calls; every other cookie is expired after each request.
     */
    private static final Set<String> SESSION_COOKIE_NAMES = new HashSet<>(Arrays.asList("attEDSApplication", "GSESSIONID", "attEDSSec"));

    private CookieStore cookieStore;
    private Context context;

    private EdsConnector(Context context) {
        this.context = context;

        CookieManager cookieManager = new CookieManager();
        // setDefault is process-wide, so every HttpURLConnection shares this store. Building a new
        // connector replaces the handler, and the previous store stops receiving cookies.
        CookieHandler.setDefault(cookieManager);
        cookieStore = cookieManager.getCookieStore();
    }

    public static synchronized EdsConnector getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The same application context returns the existing instance, so its cookie store and
        // session persist across callers.
        if (instance == null || !instance.context.equals(applicationContext)) {
            instance = new EdsConnector(applicationContext);
        }

        return instance;
    }

    private String gatewayUrl() {
        // The gateway base URL comes from default shared preferences under the enum's name,
        // falling back to the built-in URL when unset.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferenceKey.GATEWAY_URL.name(), "https://gateway.example/EDSGateway");
    }

    private AuthInfo authenticate(List<String[]> headersValues, String userName) {
        String url = gatewayUrl() + "/auth";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        // Emptying the store first means the only attEDSEnc cookie found afterwards came from this
        // login response, and no old session is carried over.
        cookieStore.removeAll();

        HttpHeaders headers = buildHeaders(userName);
        for (String[] nameValue : headersValues) {
            // Each array is a name-value pair: index 0 is the header name and index 1 its value.
            headers.add(nameValue[0], nameValue[1]);
        }
        HttpEntity<Object> request = new HttpEntity<>(headers);

        RestTemplate template = new RestTemplate(new SimpleClientHttpRequestFactory());
        // The body is read as a plain String and thrown away. Only the cookies set by the response
        // matter.
        template.getMessageConverters().add(new StringHttpMessageConverter());
        // With RestTemplate's default error handler, a 4xx or 5xx status throws here before any
        // cookie is read.
        template.exchange(url, HttpMethod.GET, request, String.class);

        AuthInfo info = new AuthInfo();

        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().equals("attEDSEnc")) {
                info.token = cookie.getValue();
                // The token is copied into info first, because attEDSEnc is not in the session set
                // and the clear expires it.
                clearNonSessionCookies(); // clear "attEDSEnc" cookie
                return info;
            }
        }

        // Reached when the response set no attEDSEnc cookie.
        throw new RuntimeException("Unable to authenticate user");
    }

    private <T> ResponseEntity<T> getRequest(String url, Class<T> responseType, String userName) {
        HttpHeaders headers = buildHeaders(userName);
        HttpEntity<Object> request = new HttpEntity<>(headers);
        RestTemplate template = new RestTemplate(new SimpleClientHttpRequestFactory());

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson uses these adapters for every Date and Double field in the response types.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Double.class, new DoubleDeserializer());
        GsonHttpMessageConverter converter = new GsonHttpMessageConverter(gsonBuilder.create());
        template.getMessageConverters().add(converter);

        ResponseEntity<T> result = template.exchange(url, HttpMethod.GET, request, responseType);

        // Runs after each successful call, so non-session cookies set by the response do not leak
        // into the next request.
        clearNonSessionCookies();

        return result;
    }

    private <T> ResponseEntity<T> postRequest(String url, Class<T> responseType, MultiValueMap<String, String> data, String userName, String token) {
        // Passing null makes buildHeaders take the user name from the first stored account, so
        // this call throws if no account exists, even though userName is given.
        HttpHeaders headers = buildHeaders(null);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.add("attedsuser", userName);
        headers.add("attEDSEnc", token);
        headers.add("attedsapplication", "iMoc");
        HttpEntity<Object> request = new HttpEntity<>(data, headers);
        RestTemplate template = new RestTemplate(new SimpleClientHttpRequestFactory());

        // Encodes the MultiValueMap body as application/x-www-form-urlencoded.
        template.getMessageConverters().add(new FormHttpMessageConverter());

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Double.class, new DoubleDeserializer());
        GsonHttpMessageConverter converter = new GsonHttpMessageConverter(gsonBuilder.create());
        template.getMessageConverters().add(converter);

        ResponseEntity<T> result = template.exchange(url, HttpMethod.POST, request, responseType, data);

        clearNonSessionCookies();

        return result;
    }

    private HttpHeaders buildHeaders(String userName) {
        HttpHeaders headers = new HttpHeaders();
        // With no user name, identity comes from the device's account of the app's type.
        boolean getDefaultUser = userName == null;
        headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
        if (getDefaultUser) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
            if (accounts.length == 0) {
                throw new RuntimeException("Could not get iMoc user name");
            }
            // The first account is used; the authenticator allows only one.
            String imocUserName = accounts[0].name;
            headers.add("imoc-header-user-name", imocUserName);
        } else {
            headers.add("imoc-header-user-name", userName);
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a missing versionName into the text "null".
            headers.add("imoc-header-application-version", String.valueOf(packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e.getMessage());
        }
        // For example, "Maker|ModelX|4.4" (16 characters) is sent whole, while a 40-character
        // value keeps only its first 32 characters.
        String deviceType = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
        if (deviceType.length() > 32) {
            deviceType = deviceType.substring(0, 32);
        }
        headers.add("imoc-header-device-type", deviceType);
        headers.add("imoc-header-sent-time", DateFormatter.getInstance().formatIso(new Date()));

        return headers;
    }

    private void clearNonSessionCookies() {
        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (!SESSION_COOKIE_NAMES.contains(cookie.getName())) {
                // A max age of 0 marks the cookie expired, so the store stops returning it and it
                // is not sent again.
                cookie.setMaxAge(0);
            }
        }
    }

    public ApplicationUpdate getApplicationUpdate() {
        // Uses the stored account's name as the requesting user.
        return getApplicationUpdate(null);
    }

    public ApplicationUpdate getApplicationUpdate(String userName) {
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/application-client/update/android";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        ResponseEntity<ApplicationUpdateResponse> response = getRequest(url, ApplicationUpdateResponse.class, userName);
        ApplicationUpdateResponse applicationUpdateResponse = response.getBody();
        return applicationUpdateResponse.applicationUpdate;
    }

    public AuthInfo loginWithToken(String userName, String encryptedToken) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"attedsapplication", "iMoc"});
        headers.add(new String[]{"attedsuser", userName});
        // The saved token is sent as a raw Cookie header, because authenticate empties the cookie
        // store before sending.
        headers.add(new String[]{"Cookie", "attEDSEnc=" + encryptedToken});
        return authenticate(headers, userName);
    }

    public List<AlertedApplication> getAlertedApplications(String userName, boolean historyMode) {
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/alerted-applications";
        // History mode appends "/history" to the same path.
        if (historyMode) {
            url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/alerted-applications" + "/history";
        }
        if (userName != null) {
            // userName becomes the team query parameter. The request identity still comes from the
            // account, because null is passed below.
            url += "?team=" + userName;
        }
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        ResponseEntity<AlertedApplicationsResponse> response = getRequest(url, AlertedApplicationsResponse.class, null);
        AlertedApplicationsResponse alertedApplicationsResponse = response.getBody();
        return alertedApplicationsResponse.alertedApplications;
    }

    public void registerNotifications(String deviceToken, String userName, String token) {
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/user-notifications/registration";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        MultiValueMap<String, String> data = new LinkedMultiValueMap<>();
        // The registration form's two fields are the delivery type, fixed to GCM, and the device's
        // push token.
        data.add("deliveryType", "GCM");
        data.add("deviceToken", deviceToken);

        // The response body is ignored; a failed registration surfaces only as an exception from
        // RestTemplate.
        postRequest(url, NotificationRegistrationResponse.class, data, userName, token);
    }

    public AuthInfo login(String userName, String password) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"attedsapplication", "iMoc"});
        headers.add(new String[]{"attedsuser", userName});
        // The password travels as a header on the /auth request.
        headers.add(new String[]{"attedsuserpassword", password});
        return authenticate(headers, userName);
    }

    public UserProfile getUserProfile() {
        return getUserProfile(null);
    }

    public UserProfile getUserProfile(String userName) {
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/user-profiles";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        ResponseEntity<UserProfileResponse> response = getRequest(url, UserProfileResponse.class, userName);
        UserProfileResponse userProfileResponse = response.getBody();
        return userProfileResponse.userProfile;
    }

    public AotsTicket getAotsTicket(String ticketNumber) {
        // The ticket number is appended as the last path segment.
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/aots-tickets/" + ticketNumber;
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        ResponseEntity<AotsTicketResponse> response = getRequest(url, AotsTicketResponse.class, null);
        return response.getBody().ticket;
    }

    public OmsDashboard getOmsDashboard() {
        String url = gatewayUrl() + "/forward/proc_rq/imoc_services/mobile_api/v100/oms-dashboard";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        ResponseEntity<OmsDashboardResponse> response = getRequest(url, OmsDashboardResponse.class, null);
        // Returns only the dashboard object nested in the response wrapper.
        return response.getBody().dashboard;
    }
}
