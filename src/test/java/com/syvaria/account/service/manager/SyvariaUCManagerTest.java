/*
 * Tests SyvariaUCManager against an in-process fake of the account service, registered through
 * Robolectric's shadow package manager. installAccountService registers a component under the
 * engine's service action and binds it to a FakeUCService, so the manager's bind by action reaches
 * the fake. One test runs getUserInfo through to a stored user and then logs out. The other skips
 * the registration, so the bind has nothing to find. Each result arrives through a callback that
 * adds it to a queue, and Await.onMainLooper reads it from there.
 */
package com.syvaria.account.service.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.syvaria.account.service.IUCAsyncResult;
import com.syvaria.account.service.IUCService;
import com.syvaria.account.service.engine.SyvariaUCEngine;
import com.syvaria.account.service.helper.SyvariaUCHelper;
import com.syvaria.account.service.vo.SyvariaUCLoginStatus;
import com.syvaria.account.service.vo.SyvariaUCUser;

import com.syvaria.testing.Await;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyvariaUCManagerTest {
    /**
     * The names are arbitrary; they only tie the intent filter to the binder that bindService
     * returns.
     */
    private static final ComponentName SERVICE = new ComponentName("com.syvaria.account", "com.syvaria.account.UCService");

    /** The account service's side, as the account app answers. */
    private static class FakeUCService extends IUCService.Stub {
        @Override
        public void init(String appId, String redirectUrl, int version, IUCAsyncResult callback) throws RemoteException {
            // init reports success at once with a status-1 JSON reply.
            callback.onResult("{\"status\":1}");
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public boolean isLoggedIn() {
            return true;
        }

        @Override
        public void requestCode(IUCAsyncResult callback) {
        }

        @Override
        public void queryUserInfoItem(String key, IUCAsyncResult callback) throws RemoteException {
            // Only the "all_fields" key gets a user record; any other key gets null. The account,
            // name, id_card and open_id fields are the ones the first test reads back.
            callback.onResult("all_fields".equals(key) ? "{\"status\":1,\"account\":\"13800000000\",\"name\":\"Li\","
                    + "\"id_card\":\"110101\",\"open_id\":\"oid-1\"}" : null);
        }

        @Override
        public void updateUserInfoItem(String key, String value, IUCAsyncResult callback) {
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SyvariaUCHelper gets the application before the singleton manager is initialised, and
        // both run again before every test.
        SyvariaUCHelper.init(app);
        SyvariaUCManager.getInstance().init("app1", "http://127.0.0.1/redirect", 1);
    }

    private void installAccountService() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE,
                new IntentFilter(SyvariaUCEngine.SYVARIA_ACCOUNT_SERVICE));
        // Without this, bindService would find the component but have no binder to hand back.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new FakeUCService());
    }

    @Test
    public void getUserInfoBindsTheServiceByActionAndStoresTheUser() throws Exception {
        installAccountService();
        BlockingQueue<SyvariaUCManager.UserResult> results = new LinkedBlockingQueue<>();
        SyvariaUCManager manager = SyvariaUCManager.getInstance();

        manager.getUserInfo(results::add);
        SyvariaUCManager.UserResult result = Await.onMainLooper(results);

        assertEquals(SyvariaUCManager.UCRequestStatus.SUCCEED, result.getRequestStatus());
        assertEquals("oid-1", result.getUser().getOpenId());
        // The in-memory user is cleared, and the test still expects getLoggedUser to return the
        // full record, so getUserInfo must have stored it somewhere it can be read back from.
        manager.setLoggedUser(null);
        SyvariaUCUser stored = manager.getLoggedUser();
        assertNotNull(stored);
        assertEquals("13800000000", stored.getAccount());
        assertEquals("Li", stored.getName());
        assertEquals("110101", stored.getIdentityCard());

        // After logout the stored copy must be gone as well, since getLoggedUser is expected to
        // return null.
        manager.onLogout();
        assertNull(manager.getLoggedUser());
    }

    @Test
    public void withoutAnAccountServiceTheRequestEndsInBindFailed() throws Exception {
        // installAccountService is not called here, so no service answers the action and the
        // request ends in BIND_FAILED.
        BlockingQueue<SyvariaUCLoginStatus> results = new LinkedBlockingQueue<>();

        SyvariaUCManager.getInstance().isLoggedIn(results::add);

        assertEquals(SyvariaUCManager.UCRequestStatus.BIND_FAILED, Await.onMainLooper(results).getRequestStatus());
    }
}
