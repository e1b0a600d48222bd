package com.mellano.sds.imoc.connector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mellano.sds.imoc.DateFormatter;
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
import com.google.a.g;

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

import org.b.c.a.p;
import org.b.c.b.c_2;
import org.b.c.b.i;
import org.b.c.b_2;
import org.b.c.c;
import org.b.c.f;
import org.b.c.j;
import org.b.e.a.k;

public class EdsConnector {
    private static EdsConnector instance;
    private static final Set<String> SESSION_COOKIE_NAMES = new HashSet<>(Arrays.asList("attEDSApplication", "GSESSIONID", "attEDSSec"));

    private CookieStore cookieStore;
    private Context context;

    private EdsConnector(Context context) {
        this.context = context;

        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        cookieStore = cookieManager.getCookieStore();
    }

    public static synchronized EdsConnector getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || !instance.context.equals(applicationContext)) {
            instance = new EdsConnector(applicationContext);
        }

        return instance;
    }

    private AuthInfo authenticate(List<String[]> headersValues, String userName) {
        String url = "https://gateway.example/EDSGateway/auth";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        cookieStore.removeAll();

        c headers = buildHeaders(userName);
        for (String[] nameValue : headersValues) {
            headers.b(nameValue[0], nameValue[1]);
        }
        b_2<Object> request = new b_2<>(headers);

        k template = new k(new p());
        template.c().add(new i());
        template.a(url, f.GET, request, String.class);

        AuthInfo info = new AuthInfo();

        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().equals("attEDSEnc")) {
                info.token = cookie.getValue();
                clearNonSessionCookies(); // clear "attEDSEnc" cookie
                return info;
            }
        }

        throw new RuntimeException("Unable to authenticate user");
    }

    private <T> org.b.c.k<T> getRequest(String url, Class<T> responseType, String userName) {
        c headers = buildHeaders(userName);
        b_2<Object> request = new b_2<>(headers);
        k template = new k(new p());

        g gsonBuilder = new g();
        gsonBuilder.a(Date.class, new DateDeserializer());
        gsonBuilder.a(Double.class, new DoubleDeserializer());
        org.b.c.b.b.a converter = new org.b.c.b.b.a(gsonBuilder.a());
        template.c().add(converter);

        org.b.c.k<T> result = template.a(url, f.GET, request, responseType);

        clearNonSessionCookies();

        return result;
    }

    private <T> org.b.c.k<T> postRequest(String url, Class<T> responseType, org.b.d.g<String, String> data, String userName, String token) {
        c _headers = buildHeaders(null);
        _headers.a(j.d);
        _headers.b("attedsuser", userName);
        _headers.b("attEDSEnc", token);
        _headers.b("attedsapplication", "iMoc");
        b_2<Object> request = new b_2<>(data, _headers);
        k template = new k(new p());

        template.c().add(new c_2());

        g gsonBuilder = new g();
        gsonBuilder.a(Date.class, new DateDeserializer());
        gsonBuilder.a(Double.class, new DoubleDeserializer());
        org.b.c.b.b.a converter = new org.b.c.b.b.a(gsonBuilder.a());
        template.c().add(converter);

        org.b.c.k<T> result = template.a(url, f.POST, request, responseType, data);

        clearNonSessionCookies();

        return result;
    }

    private c buildHeaders(String userName) {
        c headers = new c();
        boolean getDefaultUser = userName == null;
        headers.a(Collections.singletonList(new j("application", "json")));
        if (getDefaultUser) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
            if (accounts.length == 0) {
                throw new RuntimeException("Could not get iMoc user name");
            }
            String imocUserName = accounts[0].name;
            headers.b("imoc-header-user-name", imocUserName);
        } else {
            headers.b("imoc-header-user-name", userName);
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            headers.b("imoc-header-application-version", String.valueOf(packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e.getMessage());
        }
        String deviceType = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
        if (deviceType.length() > 32) {
            deviceType = deviceType.substring(0, 31);
        }
        headers.b("imoc-header-device-type", deviceType);
        headers.b("imoc-header-sent-time", DateFormatter.getInstance().formatIso(new Date()));

        return headers;
    }

    private void clearNonSessionCookies() {
        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (!SESSION_COOKIE_NAMES.contains(cookie.getName())) {
                cookie.setMaxAge(0);
            }
        }
    }

    public ApplicationUpdate getApplicationUpdate() {
        return getApplicationUpdate(null);
    }

    public ApplicationUpdate getApplicationUpdate(String userName) {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/application-client/update/android";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.c.k<ApplicationUpdateResponse> response = getRequest(url, ApplicationUpdateResponse.class, userName);
        ApplicationUpdateResponse applicationUpdateResponse = response.b();
        return applicationUpdateResponse.applicationUpdate;
    }

    public AuthInfo loginWithToken(String userName, String encryptedToken) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"attedsapplication", "iMoc"});
        headers.add(new String[]{"attedsuser", userName});
        headers.add(new String[]{"Cookie", "attEDSEnc=" + encryptedToken});
        return authenticate(headers, userName);
    }

    public List<AlertedApplication> getAlertedApplications(String userName, boolean historyMode) {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/alerted-applications";
        if (historyMode) {
            url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/alerted-applications" + "/history";
        }
        if (userName != null) {
            url += "?team=" + userName;
        }
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.c.k<AlertedApplicationsResponse> response = getRequest(url, AlertedApplicationsResponse.class, null);
        AlertedApplicationsResponse alertedApplicationsResponse = response.b();
        return alertedApplicationsResponse.alertedApplications;
    }

    public void registerNotifications(String userKey, String deviceKey, String token) {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/user-notifications/registration";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.d.g<String, String> data = new org.b.d.f<>();
        data.a("deliveryType", "GCM");
        data.a("deviceToken", userKey);

        postRequest(url, NotificationRegistrationResponse.class, data, deviceKey, token);
    }

    public AuthInfo login(String userName, String password) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"attedsapplication", "iMoc"});
        headers.add(new String[]{"attedsuser", userName});
        headers.add(new String[]{"attedsuserpassword", password});
        return authenticate(headers, userName);
    }

    public UserProfile getUserProfile() {
        return getUserProfile(null);
    }

    public UserProfile getUserProfile(String userName) {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/user-profiles";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.c.k<UserProfileResponse> response = getRequest(url, UserProfileResponse.class, userName);
        UserProfileResponse alertedApplicationsResponse = response.b();
        return alertedApplicationsResponse.userProfile;
    }

    public AotsTicket getAotsTicket(String ticketNumber) {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/aots-tickets/" + ticketNumber;
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.c.k<AotsTicketResponse> response = getRequest(url, AotsTicketResponse.class, null);
        return response.b().ticket;
    }

    public OmsDashboard getOmsDashboard() {
        String url = "https://gateway.example/EDSGateway/forward/proc_rq/imoc_services/mobile_api/v100/oms-dashboard";
        Log.v("imoc.EDSConnector", "Request URL: " + url);

        org.b.c.k<OmsDashboardResponse> response = getRequest(url, OmsDashboardResponse.class, null);
        return response.b().dashboard;
    }
}
