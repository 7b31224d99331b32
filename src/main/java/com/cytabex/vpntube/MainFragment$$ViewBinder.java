/*
 * Looks up nine views of a MainFragment by resource id and stores each one, cast to the field's
 * declared type, in the fragment's matching field. unbind clears the same fields.
 * ButterKnife.bind(this, view) in MainFragment.onCreateView runs bind with the inflated view as
 * the source. The fragment reads these fields afterwards, so bind must finish before any of them
 * are used.
 */
package com.cytabex.vpntube;

import android.view.View;

import butterknife.ButterKnife;

public class MainFragment$$ViewBinder<T extends MainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is missing from the source, and
    // the quoted field name goes into that failure message.
    view = finder.findRequiredView(source, R.id.chooseServerImgBtn, "field 'chooseServerButton'");
    // castView takes its return type from the field being assigned, so an id that points at a view
    // of some other class fails here and not later.
    target.chooseServerButton = finder.castView(view, R.id.chooseServerImgBtn, "field 'chooseServerButton'");
    view = finder.findRequiredView(source, R.id.connectVpnBtn, "field 'connectButton'");
    target.connectButton = finder.castView(view, R.id.connectVpnBtn, "field 'connectButton'");
    view = finder.findRequiredView(source, R.id.netStateUp, "field 'netStateUpText'");
    target.netStateUpText = finder.castView(view, R.id.netStateUp, "field 'netStateUpText'");
    view = finder.findRequiredView(source, R.id.netStateDown, "field 'netStateDownText'");
    target.netStateDownText = finder.castView(view, R.id.netStateDown, "field 'netStateDownText'");
    view = finder.findRequiredView(source, R.id.selectedCountryText, "field 'selectedCountryText'");
    target.selectedCountryText = finder.castView(view, R.id.selectedCountryText, "field 'selectedCountryText'");
    // The field progressBar is bound to the view whose id is progressBar2.
    view = finder.findRequiredView(source, R.id.progressBar2, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar2, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.countDownProgressBar, "field 'countDownProgress'");
    target.countDownProgress = finder.castView(view, R.id.countDownProgressBar, "field 'countDownProgress'");
    view = finder.findRequiredView(source, R.id.trafficCounterProgressBar, "field 'trafficCounterProgress'");
    target.trafficCounterProgress = finder.castView(view, R.id.trafficCounterProgressBar, "field 'trafficCounterProgress'");
    view = finder.findRequiredView(source, R.id.ad_view, "field 'adView'");
    target.adView = finder.castView(view, R.id.ad_view, "field 'adView'");
  }

  /**
   * Nulls every field that bind set, so the fragment no longer holds references to the inflated
   * views. Any read after this yields null.
   */
  @Override public void unbind(T target) {
    target.chooseServerButton = null;
    target.connectButton = null;
    target.netStateUpText = null;
    target.netStateDownText = null;
    target.selectedCountryText = null;
    target.progressBar = null;
    target.countDownProgress = null;
    target.trafficCounterProgress = null;
    target.adView = null;
  }
}
