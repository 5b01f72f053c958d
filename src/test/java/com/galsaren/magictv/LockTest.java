package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Lock settings from the 锁定设置 menu: the unlock code, the modes and auto lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.backend();
        activity = Ui.launch(7);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void setAndChangeTheCode() {
        Dialog lock = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        Dialog input = Ui.enter("请输入新解锁码", "12345");
        Ui.confirm("解锁码只能由6位数字组成，请重新输入");
        Ui.type(input, "123456");
        Ui.enter("请再次输入新解锁码", "123456");
        Ui.confirm("解锁码设置成功");
        assertFalse(lock.isShowing());

        Dialog change = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        assertEquals("取消解锁码", ((TextView) change.findViewById(R.id.textView_set_unlock_code)).getText().toString());
        Ui.enter("请输入当前解锁码", "654321");
        Ui.confirm("当前解锁码错误，请检查输入并重试，如果忘记解锁码请联系客服重置");
        change.findViewById(R.id.button_setting_unlock_code).performClick();
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("the code cleared", () -> !change.isShowing());
        Ui.setCode(activity, "654321");
        Ui.unlockMode(activity, "654321");
    }

    @Test
    public void switchModesAndAutoLock() {
        Ui.setCode(activity, "123456");
        Dialog lock = Ui.lockSettings(activity, R.id.button_uninstall_custom);
        Ui.enter("请输入当前解锁码", "000000");
        Ui.confirm("解锁码错误，请检查输入并重试");
        assertTrue(lock.isShowing());
        lock.dismiss();
        Ui.unlockMode(activity, "123456");

        Ui.lockSettings(activity, R.id.button_setting_auto_lock);
        Ui.confirm("你正在尝试设置自动锁定，设置自动锁定以后，每次退出APP将会自动进入锁定模式，是否继续？");
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock on", () -> Ui.status(activity).endsWith("解锁模式(自动锁定)"));
        MainActivity restarted = Ui.launch(7);
        TestApp.waitFor("locked again", () -> Ui.status(restarted).endsWith("普通模式(自动锁定)"));

        Ui.lockSettings(restarted, R.id.button_setting_auto_lock);
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock off", () -> Ui.status(restarted).endsWith("普通模式"));
        Ui.unlockMode(restarted, "123456");
        Ui.lockSettings(restarted, R.id.button_install_custom);
        TestApp.waitFor("the normal mode", () -> Ui.status(restarted).endsWith("普通模式"));
    }
}
