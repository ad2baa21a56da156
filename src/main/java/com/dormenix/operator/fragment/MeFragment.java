/*
 * Shows the account tab: a profile header filled from stored preferences when a session exists, or
 * a login prompt otherwise, plus rows for update checks, terms, privacy and about. onViewCreated
 * sets visibility and click handlers once, from the login state at that moment, while onResume
 * reloads the avatar each time the tab returns. A Version event on the main thread either opens an
 * update dialog or reports that the app is current.
 */
package com.dormenix.operator.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.download.ApkDownloader;
import app.model.StringQuad;
import app.core.PrefsStore;
import app.core.ApiClient;
import app.core.SessionManager;
import app.event.Placeholder;
import app.image.AvatarTarget;

import com.bumptech.glide.Glide;
import com.dormenix.operator.R;
import com.dormenix.operator.activity.AboutActivity;
import com.dormenix.operator.activity.LoginActivity;
import com.dormenix.operator.activity.UserActivity;
import com.dormenix.operator.activity.WebActivity;
import com.dormenix.operator.api.bean.Version;
import com.dormenix.operator.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment {

    public LinearLayout profileHeader;

    public TextView loginText;

    public LinearLayout profileLayout;

    public CardView logoutCard;

    public TextView usernameText;

    public TextView deptText;

    public TextView companyText;

    public ImageView avatarImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    /**
     * Chooses by downloadUrl: a non-empty URL shows a dialog that back presses and outside touches
     * cannot close; an empty or null one shows a short toast saying the app is up to date.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(Version event) {
        if(!TextUtils.isEmpty(event.downloadUrl)){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle("版本更新")
                .setMessage(event.updateDescription)
                .setPositiveButton("下载", (d, w) -> {
                    d.dismiss();
                    // The download URL is handed to any app that handles ACTION_VIEW, and the host
                    // activity finishes.
                    Uri uri = Uri.parse(event.downloadUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    getActivity().finish();
                });
            // The cancel button exists only for non-forced updates, so with setCancelable(false) a
            // forced update leaves download as the sole way out.
            if(!event.force) {
                dialog.setNegativeButton("取消", (d, w) -> {
                    d.dismiss();
                });
            }
            dialog.create().show();
        }else {
            Toast.makeText(getContext(), "您的 APP 已经是最新版本！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
    super.onResume();
    // Runs on every resume, so an avatar stored while another screen was shown appears when the
    // tab returns. Only the fourth value, the user_avatar preference (empty if never stored), is
    // used. Glide shows ic_touxiang until the bitmap loads, then delivers it to an AvatarTarget
    // built on avatarImage.
    if (SessionManager.instance.isLoggedIn()) {
        String userAvatar = new StringQuad(PrefsStore.getInstance().prefs.getString("username", ""),
        PrefsStore.getInstance().prefs.getString("orgName", ""),
        PrefsStore.getInstance().prefs.getString("enterpriseName", ""),
        PrefsStore.getInstance().prefs.getString("user_avatar", "")).fourth;
        Glide.with(getActivity()).load(userAvatar).asBitmap().placeholder(R.drawable.ic_touxiang).into(new AvatarTarget(avatarImage));
    }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profileHeader = view.findViewById(R.id.ll_profile_header);
        loginText = view.findViewById(R.id.tv_login);
        profileLayout = view.findViewById(R.id.ll_profile);
        logoutCard = view.findViewById(R.id.cv_logout);
        usernameText = view.findViewById(R.id.tv_username);
        deptText = view.findViewById(R.id.tv_dept);
        companyText = view.findViewById(R.id.tv_company);
        avatarImage = view.findViewById(R.id.iv_avatar);
        // Name, department and company come from preferences, each empty if never stored; this
        // check does not rerun, so a later login or logout does not change these views until the
        // view is created again.
        if (SessionManager.instance.isLoggedIn()) {
            profileHeader.setVisibility(View.VISIBLE);
            loginText.setVisibility(View.GONE);
            logoutCard.setVisibility(View.VISIBLE);
            StringQuad user = new StringQuad(PrefsStore.getInstance().prefs.getString("username", ""),
                    PrefsStore.getInstance().prefs.getString("orgName", ""),
                    PrefsStore.getInstance().prefs.getString("enterpriseName", ""),
                    PrefsStore.getInstance().prefs.getString("user_avatar", ""));
            usernameText.setText(user.first);
            deptText.setText(user.second);
            companyText.setText(user.third);
        } else {
            // Logged out: header and logout card hidden, login prompt shown and the default avatar
            // set.
            profileHeader.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            logoutCard.setVisibility(View.GONE);
            avatarImage.setImageResource(R.drawable.ic_touxiang);
        }

        loginText.setOnClickListener(v -> startActivity(new Intent(getActivity(), LoginActivity.class)));
        avatarImage.setOnClickListener(v -> openProfile());
        usernameText.setOnClickListener(v -> openProfile());
        companyText.setOnClickListener(v -> openProfile());
        deptText.setOnClickListener(v -> openProfile());
        // Logout ends the session and posts a sticky Placeholder, which stays available to
        // subscribers that register later; this handler changes none of this fragment's views.
        view.findViewById(R.id.cv_logout).setOnClickListener((v) -> {
            SessionManager.instance.logout();
            EventBus.getDefault().postSticky(new Placeholder());
        });
        profileLayout.setOnClickListener((v) -> {
            startActivity(new Intent(getActivity(), UserActivity.class));
        });
        profileLayout.setVisibility(SessionManager.instance.isLoggedIn() ? View.VISIBLE : View.GONE);
        // The update row passes the API service's version-check call to ApkDownloader.download.
        view.findViewById(R.id.ll_update).setOnClickListener(v -> ApkDownloader.download(ApiClient.getInstance().service.checkVersion()));
        view.findViewById(R.id.ll_contract).setOnClickListener(v -> WebActivity.start(getContext(), "https://docs.example/agreementDoc/interface-agreement.html", "服务条款"));
        view.findViewById(R.id.ll_policy).setOnClickListener(v -> WebActivity.start(getContext(), "https://docs.example/agreementDoc/interface-secret.html", "隐私政策"));
        view.findViewById(R.id.ll_about).setOnClickListener(v -> startActivity(new Intent(getContext(), AboutActivity.class)));
    }

    /**
     * Shared by the avatar and name, company and department taps: with a session it opens
     * UserActivity, otherwise LoginActivity, finishing the host activity.
     */
    public final void openProfile() {
        if (SessionManager.instance.isLoggedIn()) {
            startActivity(new Intent(getActivity(), UserActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
    }
}
