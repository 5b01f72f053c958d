package com.galsaren.magictv;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.*;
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
        Dialog settings = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        Dialog input = Ui.enter("请输入新解锁码", "12345");
        Ui.confirm("解锁码只能由6位数字组成");
        Ui.type(input, "123456");
        Ui.enter("请再次输入新解锁码", "123456");
        Ui.confirm("解锁码设置成功");
        assertFalse(settings.isShowing());

        Dialog change = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        assertEquals("取消解锁码", ((TextView) change.findViewById(R.id.textView_set_unlock_code)).getText().toString());
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("the code cancelled", () -> !change.isShowing());
        Ui.setCode(activity, "654321");
        Ui.unlockMode(activity, "654321");
    }

    @Test
    public void switchModesAndAutoLock() {
        Ui.setCode(activity, "123456");
        Dialog settings = Ui.lockSettings(activity, R.id.button_uninstall_custom);
        Ui.enter("请输入当前解锁码", "000000");
        Ui.confirm("解锁码错误，请检查输入并重试");
        assertTrue(settings.isShowing());
        settings.dismiss();
        Ui.unlockMode(activity, "123456");

        Ui.lockSettings(activity, R.id.button_setting_auto_lock);
        Ui.confirm("你正在尝试设置自动锁定");
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock on", () -> Ui.status(activity).endsWith("解锁模式(自动锁定)"));
        Ui.lockSettings(activity, R.id.button_setting_auto_lock);
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock off", () -> Ui.status(activity).endsWith("解锁模式"));
        Ui.lockSettings(activity, R.id.button_install_custom);
        TestApp.waitFor("the normal mode", () -> Ui.status(activity).endsWith("普通模式"));
    }
}
