package com.calmevel.pvp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.request.MobileLoginRequest;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Each test gets a fresh stand-in server on a free port, the app pointed at it, and a new event
 * bus (subscriptions of the previous test's screens would otherwise still answer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        server = StubServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("pvp", 0).edit()
                .putString("api_base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds or 10 s have passed.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next started activity of this class, passing over others started before it; or null.
     */
    protected static Intent started(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Signs in with phone and password through the app's own request, as LoginMobileActivity does.
     */
    protected static SessionResponse signIn(String phone, String password) {
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phone);
        request.addParams("password", password);
        SessionResponse session = RequestLogic.fetch("test", request, SessionResponse.class);
        PreferencesStore.getInstance().saveSession(session);
        return session;
    }
}
