package com.garvelix.youqubao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.param.RegisterParam;
import com.garvelix.youqubao.utils.ActivityCollector;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.Util;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import retrofit2.Call;
import retrofit2.Callback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once, gives every test a fresh app state (the app keeps its
 * singletons in static fields, which outlive a test), and waits for the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The backend's address, the app's own setting. */
    protected static String server;

    @Before
    public void resetApp() throws Exception {
        server = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        BackendServer.start(Uri.parse(server).getPort());
        setStatic(SharedPreferencesManage.class, "mPreferences", null);
        BaseAppData.deleteInstance();
        ActivityCollector.activities.clear();
        // Glide too: a picture load the last test left in flight would never end in this one.
        setStatic(Glide.class, "glide", null);
        MApplication.LOGIN_TYPE = 0;
        if (api == null) {
            api = apiField().get(Http.getInstance());
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, its clock moving on as real time would, until the condition holds
     * (a server reply has been handled).
     */
    protected static void waitFor(Callable<Boolean> condition) {
        // Counted, not timed: Robolectric's clock stands still while the looper is paused.
        try {
            for (int i = 0; i < 750; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /** Lets calls in flight finish and their callbacks run. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Replies and pictures still on their way land while this test's app is up: after it, they
     * would run in the next test's set-up.
     */
    @After
    public void settleReplies() throws Exception {
        settle();
        apiField().set(Http.getInstance(), api);
    }

    /** Http's own calls to the backend, put back after each test. */
    private static Object api;

    private static Field apiField() throws Exception {
        Field field = Http.class.getDeclaredField("mApi");
        field.setAccessible(true);
        return field;
    }

    /** Holds back the replies to one Http.Api method: each call goes out when the test runs its entry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static List<Runnable> holdBack(String method) throws Exception {
        List<Runnable> held = new ArrayList<>();
        Object real = apiField().get(Http.getInstance());
        apiField().set(Http.getInstance(), Proxy.newProxyInstance(real.getClass().getClassLoader(), real.getClass().getInterfaces(), (proxy, m, args) -> {
            m.setAccessible(true);
            Call call = (Call) m.invoke(real, args);
            return !m.getName().equals(method) ? call : Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class}, (p, cm, cargs) -> {
                if (!cm.getName().equals("enqueue")) {
                    return cm.invoke(call, cargs);
                }
                held.add(() -> call.enqueue((Callback) cargs[0]));
                return null;
            });
        }));
        return held;
    }

    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.textView1)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The activity the given one started last, built and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return start(type, intent);
    }

    /** A request to the backend, outside the app: a body makes it a JSON POST. */
    protected static JsonObject serverCall(String path, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(body).getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** The SMS code the backend last sent to the phone, as a person reads it on its console. */
    protected static String smsCode(String phone) throws Exception {
        return serverCall("test/code?phonenum=" + phone, null).get("data").getAsString();
    }

    private static int phoneCount;

    /** A phone number no test has used in this run. */
    protected static String newPhone() {
        return String.format("139%04d%04d", (int) (System.currentTimeMillis() / 1000 % 10000), ++phoneCount);
    }

    /** Registers a new user on the backend (password "123456") and returns the phone. */
    protected static String registerUser() throws Exception {
        String phone = newPhone();
        serverCall("user/validateCode?phonenum=" + phone, null);
        RegisterParam param = new RegisterParam();
        param.phonenum = phone;
        param.validatecode = smsCode(phone);
        param.password = MD5Utils.getMD5("123456".getBytes());
        serverCall("user/register", param);
        return phone;
    }

    /** Logs a new user in as the app does after its login screen, and returns the login. */
    protected static LoginData loginNewUser() throws Exception {
        LoginParam param = new LoginParam();
        param.phonenum = registerUser();
        param.password = MD5Utils.getMD5("123456".getBytes());
        LoginData data = new Gson().fromJson(serverCall("user/login", param).get("data"), LoginData.class);
        Util.loginDataSave(RuntimeEnvironment.getApplication(), data);
        BaseAppData.refreshInstance(RuntimeEnvironment.getApplication());
        return data;
    }
}
