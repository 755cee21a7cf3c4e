/*
 * Looks up TestActivity's seek bar and six switches by id, stores them in the activity's fields,
 * and sets them back to null on unbind. ButterKnife.bind creates this binder. The one-argument
 * constructor searches from the window's decor view, so setContentView must already have run.
 */
package com.belvarex.auto.mastercontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TestActivity_ViewBinding implements Unbinder {
  private TestActivity target;

  @UiThread
  public TestActivity_ViewBinding(TestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TestActivity_ViewBinding(TestActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing from the view tree or the view has a different
    // type. The quoted field name is included in that error message.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", SeekBar.class);
    target.chargingSwitch = Utils.findRequiredViewAsType(source, R.id.charging_switch, "field 'chargingSwitch'", Switch.class);
    target.drivingSwitch = Utils.findRequiredViewAsType(source, R.id.driving_switch, "field 'drivingSwitch'", Switch.class);
    target.fanSwitch = Utils.findRequiredViewAsType(source, R.id.fan_switch, "field 'fanSwitch'", Switch.class);
    target.purifySwitch = Utils.findRequiredViewAsType(source, R.id.purify_switch, "field 'purifySwitch'", Switch.class);
    target.alarmSwitch = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'alarmSwitch'", Switch.class);
    target.locationSwitch = Utils.findRequiredViewAsType(source, R.id.location_switch, "field 'locationSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TestActivity target = this.target;
    // A second call finds target already null and throws, so each binding can be unbound only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekBar = null;
    target.chargingSwitch = null;
    target.drivingSwitch = null;
    target.fanSwitch = null;
    target.purifySwitch = null;
    target.alarmSwitch = null;
    target.locationSwitch = null;
  }
}
