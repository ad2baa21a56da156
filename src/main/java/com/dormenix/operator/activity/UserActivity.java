/*
 * Shows the stored avatar and lets the user replace it with a camera thumbnail or a gallery image.
 * The chosen image is located or written as a file, cropped to a square in CropActivity through
 * UCrop extras, and the cropped bitmap is uploaded with request id 666. onActivityResult routes by
 * request code (0 camera, 1 gallery, UCrop.REQUEST_CROP), and any path that does not start the
 * next step ends in the failure toast. The upload result arrives as a CountedFlag event. The
 * password row opens ForgetActivity.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import app.core.ApiClient;
import app.core.PrefsStore;
import app.event.CountedFlag;
import app.image.AvatarTarget;
import app.model.StringQuad;

import com.bumptech.glide.Glide;
import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserActivity extends TitleBarActivity {

    public ImageView avatarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        avatarView = findViewById(R.id.iv_avatar);
        // Missing preference keys give empty strings; only the fourth value, the avatar, is used
        // here.
        StringQuad user = new StringQuad(PrefsStore.getInstance().prefs.getString("username", ""),
                PrefsStore.getInstance().prefs.getString("orgName", ""),
                PrefsStore.getInstance().prefs.getString("enterpriseName", ""),
                PrefsStore.getInstance().prefs.getString("user_avatar", ""));
        Glide.with(this).load(user.fourth).asBitmap()
                .placeholder(R.drawable.ic_touxiang).into(new AvatarTarget(avatarView));
        findViewById(R.id.ll_avatar).setOnClickListener(v -> {
            CharSequence[] source = new String[]{"拍照", "从相册中选择"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("修改头像");
            // Item 0 starts the camera with request 0 and item 1 the gallery with request 1,
            // matching the cases in onActivityResult.
            builder.setItems(source, (dialog, which) -> {
                Intent intent;
                int requestCode;
                switch (which) {
                    case 0:
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        requestCode = 0;
                        break;
                    case 1:
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        requestCode = 1;
                        break;
                    default:
                        return;
                }
                startActivityForResult(intent, requestCode);
                dialog.dismiss();
            });
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.show();
        });
        findViewById(R.id.ll_password).setOnClickListener(v -> startActivity(new Intent(this, ForgetActivity.class)));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(CountedFlag res) {
        // Only request 666, the avatar upload, is handled.
        switch (res.requestId) {
            case 666:
                String msg;
                if (res.ok) {
                    // On success label is loaded as the new avatar image; on failure it is shown
                    // as the message.
                    Glide.with(this).load(res.label).asBitmap().placeholder(R.drawable.ic_touxiang).into(new AvatarTarget(avatarView));
                    msg = "头像修改成功";
                } else {
                    msg = res.label;
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The camera returns only a thumbnail in the "data" extra. It is written
                        // as a PNG to the cache so it can be cropped. Without it, or if writing
                        // fails, the failure toast below shows.
                        Bitmap bitmap = (Bitmap) extras.get("data");
                        File file = null;
                        try {
                            file = File.createTempFile("avatar", ".png", getCacheDir());
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                            }
                            // The bitmap is recycled only after the PNG is written.
                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                            file = null;
                        }
                        if (file != null) {
                            startCrop(file);
                            return;
                        }
                    }
                }
                break;
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // The DATA column is queried to get a file path for the picked image.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    if (uri != null) {
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            // No row, no such column or no value gives no path, and the failure
                            // toast below.
                            String picturePath = null;
                            try {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (cursor.moveToFirst() && columnIndex != -1) {
                                    picturePath = cursor.getString(columnIndex);
                                }
                            } finally {
                                cursor.close();
                            }
                            if (picturePath != null) {
                                startCrop(new File(picturePath));
                                return;
                            }
                        }
                    }
                }
                break;
            case UCrop.REQUEST_CROP:
                // A cancelled crop breaks out to the failure toast as well.
                if (resultCode == RESULT_CANCELED) {
                    break;
                }
                // Any exception here, including one from null data, is printed and falls through
                // to the failure toast.
                try {
                    Log.d("user", data.toString());
                    Uri uri = UCrop.getOutput(data);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    // The result comes back later as a CountedFlag with requestId 666.
                    ApiClient.getInstance().uploadAvatar(666, bitmap);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                break;
        }
        Toast.makeText(this, "修改头像失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates an empty temp file in the cache as the crop output and asks for a 1:1 aspect ratio.
     * If the temp file cannot be created, the error is printed and no crop starts and no toast is
     * shown.
     */
    public final void startCrop(File file) {
        try {
            File dest = File.createTempFile("avatar_crop", ".png", getCacheDir());
            Intent intent = new Intent(this, CropActivity.class);
            Bundle options = new Bundle();
            options.putParcelable(UCrop.EXTRA_INPUT_URI, Uri.fromFile(file));
            options.putParcelable(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(dest));
            options.putFloat(UCrop.EXTRA_ASPECT_RATIO_X, 1);
            options.putFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
            intent.putExtras(options);
            startActivityForResult(intent, UCrop.REQUEST_CROP);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
