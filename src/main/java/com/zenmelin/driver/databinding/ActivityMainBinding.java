/*
 * Binds the main screen layout, rooted in a FrameLayout, to thirty-six typed non-null view
 * references: buttons, text views, layout containers and four plain View references. inflate
 * inflates the layout detached, optionally adds it to a parent, and passes the root to bind. bind
 * looks up each id in alphabetical order, stops and throws at the first absent one, and otherwise
 * hands every view to the private constructor. Only bind calls that constructor, so an instance
 * exists only when the whole layout matched, and screen code can use any field without null
 * checks.
 */
package com.zenmelin.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmelin.driver.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; it is the very view given to bind, after the
   * FrameLayout cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is assigned once from the matching lookup in bind. Its declared class
   * is therefore also the class bind requires for that id.
   */
  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final TextView chipVoice;

  @NonNull
  public final TextView chipWs;

  @NonNull
  public final TextView companyName;

  @NonNull
  public final LinearLayout companyPill;

  /**
   * Declared as a plain View, so bind accepts a widget of any class under this id without a cast
   * failure.
   */
  @NonNull
  public final View connDot;

  @NonNull
  public final TextView healthBanner;

  @NonNull
  public final LinearLayout jobActions;

  @NonNull
  public final Button jobCall;

  @NonNull
  public final LinearLayout jobCard;

  @NonNull
  public final Button jobDone;

  @NonNull
  public final TextView jobPhone;

  @NonNull
  public final TextView jobRoute;

  @NonNull
  public final TextView jobTitle;

  @NonNull
  public final Button officeButton;

  @NonNull
  public final TextView officeTalking;

  @NonNull
  public final Button pttButton;

  /**
   * The three ring fields are also plain View; bind checks only that each id exists.
   */
  @NonNull
  public final View ring1;

  @NonNull
  public final View ring2;

  @NonNull
  public final View ring3;

  @NonNull
  public final Button sosButton;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final LinearLayout statusBadgeRow;

  /**
   * Typed as android.widget.GridLayout, so a view under this id must be that class or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final GridLayout statusGrid;

  @NonNull
  public final TextView statusStrip;

  @NonNull
  public final TextView talkCircle;

  @NonNull
  public final TextView talkLabel;

  /**
   * A FrameLayout nested inside the FrameLayout root; bind finds it by id among the descendants,
   * not by its position.
   */
  @NonNull
  public final FrameLayout talkOverlay;

  @NonNull
  public final LinearLayout trackingCard;

  @NonNull
  public final TextView trackingInfo;

  @NonNull
  public final TextView trackingSince;

  @NonNull
  public final TextView trackingState;

  @NonNull
  public final TextView voiceBlocked;

  @NonNull
  public final Button voiceReconnect;

  @NonNull
  public final LinearLayout voiceRow;

  /**
   * Private so that only bind can build an instance, after all thirty-six lookups have succeeded.
   * The parameters follow the same alphabetical order bind uses.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull ImageButton btnVolume, @NonNull TextView chipVoice, @NonNull TextView chipWs,
      @NonNull TextView companyName, @NonNull LinearLayout companyPill, @NonNull View connDot,
      @NonNull TextView healthBanner, @NonNull LinearLayout jobActions, @NonNull Button jobCall,
      @NonNull LinearLayout jobCard, @NonNull Button jobDone, @NonNull TextView jobPhone,
      @NonNull TextView jobRoute, @NonNull TextView jobTitle, @NonNull Button officeButton,
      @NonNull TextView officeTalking, @NonNull Button pttButton, @NonNull View ring1,
      @NonNull View ring2, @NonNull View ring3, @NonNull Button sosButton,
      @NonNull TextView statusBadge, @NonNull LinearLayout statusBadgeRow,
      @NonNull GridLayout statusGrid, @NonNull TextView statusStrip, @NonNull TextView talkCircle,
      @NonNull TextView talkLabel, @NonNull FrameLayout talkOverlay,
      @NonNull LinearLayout trackingCard, @NonNull TextView trackingInfo,
      @NonNull TextView trackingSince, @NonNull TextView trackingState,
      @NonNull TextView voiceBlocked, @NonNull Button voiceReconnect, @NonNull LinearLayout voiceRow) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.btnVolume = btnVolume;
    this.chipVoice = chipVoice;
    this.chipWs = chipWs;
    this.companyName = companyName;
    this.companyPill = companyPill;
    this.connDot = connDot;
    this.healthBanner = healthBanner;
    this.jobActions = jobActions;
    this.jobCall = jobCall;
    this.jobCard = jobCard;
    this.jobDone = jobDone;
    this.jobPhone = jobPhone;
    this.jobRoute = jobRoute;
    this.jobTitle = jobTitle;
    this.officeButton = officeButton;
    this.officeTalking = officeTalking;
    this.pttButton = pttButton;
    this.ring1 = ring1;
    this.ring2 = ring2;
    this.ring3 = ring3;
    this.sosButton = sosButton;
    this.statusBadge = statusBadge;
    this.statusBadgeRow = statusBadgeRow;
    this.statusGrid = statusGrid;
    this.statusStrip = statusStrip;
    this.talkCircle = talkCircle;
    this.talkLabel = talkLabel;
    this.talkOverlay = talkOverlay;
    this.trackingCard = trackingCard;
    this.trackingInfo = trackingInfo;
    this.trackingSince = trackingSince;
    this.trackingState = trackingState;
    this.voiceBlocked = voiceBlocked;
    this.voiceReconnect = voiceReconnect;
    this.voiceRow = voiceRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the inflater ignores the root's layout_ attributes
    // and the caller must give the FrameLayout its own parameters when placing it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to resolve layout parameters and is always told not to
    // attach, so it returns the inflated FrameLayout; attaching is then done by hand. With
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a failed lookup throws with the view already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnSettings;
      // Each step assigns the id first and then looks it up. That order leaves id holding the
      // failing id when the block is left early.
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      // ViewBindings.findChildViewById searches below rootView, and the assignment casts the
      // result to the field's class. A widget of the wrong class therefore throws
      // ClassCastException instead of reaching the null check.
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.chipVoice;
      TextView chipVoice = ViewBindings.findChildViewById(rootView, id);
      if (chipVoice == null) {
        break missingId;
      }

      id = R.id.chipWs;
      TextView chipWs = ViewBindings.findChildViewById(rootView, id);
      if (chipWs == null) {
        break missingId;
      }

      id = R.id.companyName;
      TextView companyName = ViewBindings.findChildViewById(rootView, id);
      if (companyName == null) {
        break missingId;
      }

      id = R.id.companyPill;
      LinearLayout companyPill = ViewBindings.findChildViewById(rootView, id);
      if (companyPill == null) {
        break missingId;
      }

      id = R.id.connDot;
      // A plain View target needs no cast, so only a missing view can fail this step.
      View connDot = ViewBindings.findChildViewById(rootView, id);
      if (connDot == null) {
        break missingId;
      }

      id = R.id.healthBanner;
      TextView healthBanner = ViewBindings.findChildViewById(rootView, id);
      if (healthBanner == null) {
        break missingId;
      }

      id = R.id.jobActions;
      LinearLayout jobActions = ViewBindings.findChildViewById(rootView, id);
      if (jobActions == null) {
        break missingId;
      }

      id = R.id.jobCall;
      // With thirty-six ordered checks, only the first gap is reported. If jobCall and voiceRow
      // were both missing, the message would name jobCall, and voiceRow would surface only on a
      // later run.
      Button jobCall = ViewBindings.findChildViewById(rootView, id);
      if (jobCall == null) {
        break missingId;
      }

      id = R.id.jobCard;
      LinearLayout jobCard = ViewBindings.findChildViewById(rootView, id);
      if (jobCard == null) {
        break missingId;
      }

      id = R.id.jobDone;
      Button jobDone = ViewBindings.findChildViewById(rootView, id);
      if (jobDone == null) {
        break missingId;
      }

      id = R.id.jobPhone;
      TextView jobPhone = ViewBindings.findChildViewById(rootView, id);
      if (jobPhone == null) {
        break missingId;
      }

      id = R.id.jobRoute;
      TextView jobRoute = ViewBindings.findChildViewById(rootView, id);
      if (jobRoute == null) {
        break missingId;
      }

      id = R.id.jobTitle;
      TextView jobTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobTitle == null) {
        break missingId;
      }

      id = R.id.officeButton;
      Button officeButton = ViewBindings.findChildViewById(rootView, id);
      if (officeButton == null) {
        break missingId;
      }

      id = R.id.officeTalking;
      TextView officeTalking = ViewBindings.findChildViewById(rootView, id);
      if (officeTalking == null) {
        break missingId;
      }

      id = R.id.pttButton;
      Button pttButton = ViewBindings.findChildViewById(rootView, id);
      if (pttButton == null) {
        break missingId;
      }

      // ring1, ring2 and ring3 are checked in numeric order, so a layout lacking ring2 reports
      // ring2 even when ring3 is also missing.
      id = R.id.ring1;
      View ring1 = ViewBindings.findChildViewById(rootView, id);
      if (ring1 == null) {
        break missingId;
      }

      id = R.id.ring2;
      View ring2 = ViewBindings.findChildViewById(rootView, id);
      if (ring2 == null) {
        break missingId;
      }

      id = R.id.ring3;
      View ring3 = ViewBindings.findChildViewById(rootView, id);
      if (ring3 == null) {
        break missingId;
      }

      id = R.id.sosButton;
      Button sosButton = ViewBindings.findChildViewById(rootView, id);
      if (sosButton == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      // statusBadgeRow is checked right after statusBadge because the sequence is alphabetical.
      // Its absence is reported only once statusBadge has been found.
      id = R.id.statusBadgeRow;
      LinearLayout statusBadgeRow = ViewBindings.findChildViewById(rootView, id);
      if (statusBadgeRow == null) {
        break missingId;
      }

      id = R.id.statusGrid;
      GridLayout statusGrid = ViewBindings.findChildViewById(rootView, id);
      if (statusGrid == null) {
        break missingId;
      }

      id = R.id.statusStrip;
      TextView statusStrip = ViewBindings.findChildViewById(rootView, id);
      if (statusStrip == null) {
        break missingId;
      }

      id = R.id.talkCircle;
      TextView talkCircle = ViewBindings.findChildViewById(rootView, id);
      if (talkCircle == null) {
        break missingId;
      }

      id = R.id.talkLabel;
      TextView talkLabel = ViewBindings.findChildViewById(rootView, id);
      if (talkLabel == null) {
        break missingId;
      }

      id = R.id.talkOverlay;
      FrameLayout talkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (talkOverlay == null) {
        break missingId;
      }

      id = R.id.trackingCard;
      LinearLayout trackingCard = ViewBindings.findChildViewById(rootView, id);
      if (trackingCard == null) {
        break missingId;
      }

      id = R.id.trackingInfo;
      TextView trackingInfo = ViewBindings.findChildViewById(rootView, id);
      if (trackingInfo == null) {
        break missingId;
      }

      id = R.id.trackingSince;
      TextView trackingSince = ViewBindings.findChildViewById(rootView, id);
      if (trackingSince == null) {
        break missingId;
      }

      id = R.id.trackingState;
      TextView trackingState = ViewBindings.findChildViewById(rootView, id);
      if (trackingState == null) {
        break missingId;
      }

      id = R.id.voiceBlocked;
      TextView voiceBlocked = ViewBindings.findChildViewById(rootView, id);
      if (voiceBlocked == null) {
        break missingId;
      }

      id = R.id.voiceReconnect;
      Button voiceReconnect = ViewBindings.findChildViewById(rootView, id);
      if (voiceReconnect == null) {
        break missingId;
      }

      id = R.id.voiceRow;
      LinearLayout voiceRow = ViewBindings.findChildViewById(rootView, id);
      if (voiceRow == null) {
        break missingId;
      }

      // Reached only if every lookup above returned non-null. The FrameLayout cast throws
      // ClassCastException when bind is given a root of another class, even after all children
      // matched.
      return new ActivityMainBinding((FrameLayout) rootView, btnSettings, btnVolume, chipVoice,
          chipWs, companyName, companyPill, connDot, healthBanner, jobActions, jobCall, jobCard,
          jobDone, jobPhone, jobRoute, jobTitle, officeButton, officeTalking, pttButton, ring1,
          ring2, ring3, sosButton, statusBadge, statusBadgeRow, statusGrid, statusStrip, talkCircle,
          talkLabel, talkOverlay, trackingCard, trackingInfo, trackingSince, trackingState,
          voiceBlocked, voiceReconnect, voiceRow);
    }
    // Names the first absent view in the message, e.g. com.zenmelin.driver:id/voiceRow.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled by throwing rather than by returning null, so no caller ever
    // receives a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
