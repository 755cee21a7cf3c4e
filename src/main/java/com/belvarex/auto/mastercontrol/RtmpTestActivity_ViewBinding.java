/*
 * Fills RtmpTestActivity's four preview fields and four button fields by looking up each view id
 * under a root view, and clears them again in unbind.
 */
package com.belvarex.auto.mastercontrol;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvarex.auto.mastercontrol.widget.SimpleUVCCameraTextureView;

public class RtmpTestActivity_ViewBinding implements Unbinder {
  private RtmpTestActivity target;

  @UiThread
  public RtmpTestActivity_ViewBinding(RtmpTestActivity target) {
    // Without an explicit root, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RtmpTestActivity_ViewBinding(RtmpTestActivity target, View source) {
    this.target = target;

    // Each lookup expects a view with that id and type; the quoted field name describes it in the
    // error raised otherwise.
    target.previewA = Utils.findRequiredViewAsType(source, R.id.preview_a, "field 'previewA'", SimpleUVCCameraTextureView.class);
    target.startButtonA = Utils.findRequiredViewAsType(source, R.id.start_button_a, "field 'startButtonA'", Button.class);
    target.previewB = Utils.findRequiredViewAsType(source, R.id.preview_b, "field 'previewB'", SimpleUVCCameraTextureView.class);
    target.startButtonB = Utils.findRequiredViewAsType(source, R.id.start_button_b, "field 'startButtonB'", Button.class);
    target.previewC = Utils.findRequiredViewAsType(source, R.id.preview_c, "field 'previewC'", SimpleUVCCameraTextureView.class);
    target.startButtonC = Utils.findRequiredViewAsType(source, R.id.start_button_c, "field 'startButtonC'", Button.class);
    target.previewD = Utils.findRequiredViewAsType(source, R.id.preview_d, "field 'previewD'", SimpleUVCCameraTextureView.class);
    target.startButtonD = Utils.findRequiredViewAsType(source, R.id.start_button_d, "field 'startButtonD'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RtmpTestActivity target = this.target;
    // unbind works once: target is nulled first, so a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.previewA = null;
    target.startButtonA = null;
    target.previewB = null;
    target.startButtonB = null;
    target.previewC = null;
    target.startButtonC = null;
    target.previewD = null;
    target.startButtonD = null;
  }
}
