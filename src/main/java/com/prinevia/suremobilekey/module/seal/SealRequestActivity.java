/*
 * Lets the user apply for a seal: it gathers a seal image and a validity period, checks them, and
 * submits them through the presenter. On creation it shows the loading indicator and loads the
 * certificate and seal, and onCertAndSealLoaded fills the image and both dates. The image can come
 * from the loaded seal, from a drawing returned by SealHandActivity (request 1001), or from a
 * picked file of at most 10240 bytes (request 1002, opened by storage()). Each of these paths that
 * succeeds stores Base64 data in sealImageData, the field the submit check reads. Presenter
 * results come back through the SealView callbacks, and those that act hide the loading indicator
 * again.
 */
package com.prinevia.suremobilekey.module.seal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.SealInfo;

import app.device.PrefsHelper;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AfterPermissionGranted;
import seal.SealPresenter;
import seal.SealPresenter2;
import seal.SealView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

public class SealRequestActivity extends BaseActivity implements SealView, View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Typed as SealPresenter while onCreate assigns a SealPresenter2 instance to it.
     */
    private SealPresenter presenter;

    private TextView titleView;
    private ImageView titleBackView;
    private LinearLayout sealLayout;
    private ImageView sealImageView;
    private Button requestButton;
    private TextView beginDateView;
    private TextView endDateView;

    /**
     * Stays empty until an image is loaded, drawn or picked. The request button refuses to submit
     * while it is empty.
     */
    private String sealImageData = "";

    /**
     * Permission set that storage() checks and requests before the image picker opens.
     */
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seal_request);
        // prepare views
        titleView = findViewById(R.id.title_text);
        titleBackView = findViewById(R.id.title_back);
        sealLayout = findViewById(R.id.seal_layout);
        sealImageView = findViewById(R.id.seal_image);
        beginDateView = findViewById(R.id.seal_began);
        endDateView = findViewById(R.id.seal_end);
        requestButton = findViewById(R.id.request_seal_button);

        // set handlers
        titleView.setText("申请印章");
        // All five click targets share this activity as listener and are told apart by view id in
        // onClick.
        sealImageView.setOnClickListener(this);
        titleBackView.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        beginDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        presenter = new SealPresenter2(this);
        showLoading(true);
        // Loading stays visible until onCertAndSealLoaded or onLoadSealFailed hides it.
        presenter.loadCertAndSeal();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            SealRequestActivity.this.finish();
        } else if (v.getId() == R.id.seal_image) {
            Intent intent = new Intent(SealRequestActivity.this, SealHandActivity.class);
            // Request code 1001 is matched in onActivityResult, which decodes the returned "img"
            // extra.
            startActivityForResult(intent, 1001);
        } else if (v.getId() == R.id.seal_began) {
            String began = beginDateView.getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // If the field is empty or not in yyyy-MM-dd form, the parse fails, beganDate stays
            // null and showDatePicker opens on today's date.
            Date beganDate = null;
            try {
                beganDate = sdf.parse(began);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            showDatePicker(beganDate, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker months are zero-based, so month + 1 is shown, and values below 10
                    // get a leading zero. For example, month 2 and day 9 give "-03-09", which
                    // keeps the yyyy-MM-dd form that the submit check parses.
                    String yearStr = "" + year;
                    String mStr = "";
                    if ((month + 1) >= 10) {
                        mStr = "" + (month + 1);
                    } else {
                        mStr = "0" + (month + 1);
                    }
                    String dayStr = "";
                    if (day >= 10) {
                        dayStr = "" + day;
                    } else {
                        dayStr = "0" + day;
                    }
                    String datestr = yearStr + "-" + mStr + "-" + dayStr;
                    beginDateView.setText(datestr);
                }
            });
        } else if (v.getId() == R.id.seal_end) {
            String end = endDateView.getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date endDate = null;
            try {
                endDate = sdf.parse(end);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Same parsing, fallback to today and zero-padded yyyy-MM-dd output as the start date,
            // written into the end field.
            showDatePicker(endDate, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    String yearStr = "" + year;
                    String mStr = "";
                    if ((month + 1) >= 10) {
                        mStr = "" + (month + 1);
                    } else {
                        mStr = "0" + (month + 1);
                    }
                    String dayStr = "";
                    if (day >= 10) {
                        dayStr = "" + day;
                    } else {
                        dayStr = "0" + day;
                    }
                    String datestr = yearStr + "-" + mStr + "-" + dayStr;
                    endDateView.setText(datestr);
                }
            });
        } else if (v.getId() == R.id.request_seal_button) {
            // Checks run in the order image, start date, end date, date order. The first one that
            // fails shows its toast and nothing is submitted.
            if (sealImageData == null || "".equals(sealImageData)) {
                Toast.makeText(SealRequestActivity.this, "请先采集手写图片", Toast.LENGTH_SHORT).show();
            } else {
                String beganStr = beginDateView.getText().toString().trim();
                if (beganStr == null || "".equals(beganStr)) {
                    Toast.makeText(SealRequestActivity.this, "请选择起始日期", Toast.LENGTH_SHORT).show();
                } else {
                    String endStr = endDateView.getText().toString().trim();
                    if (endStr == null || "".equals(endStr)) {
                        Toast.makeText(SealRequestActivity.this, "请选择结束日期", Toast.LENGTH_SHORT).show();
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date beganDate = sdf.parse(beganStr);
                            Date endDate = sdf.parse(endStr);
                            // The dates have day precision, so an end date equal to the start is
                            // rejected; the end must fall at least one day later.
                            if (endDate.compareTo(beganDate) <= 0) {
                                Toast.makeText(SealRequestActivity.this, "结束日期要大于开始日期", Toast.LENGTH_SHORT).show();
                            } else {
                                showLoading(true);
                                // The image is labelled png here. Loading stays on until
                                // onSealSaved or onSaveSealFailed hides it.
                                presenter.applySeal(sealImageData, "png", beganStr, endStr);
                            }
                        } catch (ParseException e) {
                            // Reached when either date text does not parse as yyyy-MM-dd; nothing
                            // is sent.
                            e.printStackTrace();
                            Toast.makeText(SealRequestActivity.this, "日期异常", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }
    }

    /**
     * Opens a holo-light date dialog set to date, or to the current date when date is null. The
     * listener receives the chosen year, the zero-based month and the day.
     */
    public void showDatePicker(Date date, DatePickerDialog.OnDateSetListener onDateSetListener) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, onDateSetListener, year, month,
                day);
        datePickerDialog.show();
    }

    @Override
    public void onSealInfoLoaded(SealInfo sealInfo) {

    }

    @Override
    public void onCertAndSealLoaded(CertAndSeal certAndSeal) {
        // A null or empty seal image leaves sealImageData and the image view unchanged, so the
        // user must draw or pick one before the submit check passes.
        if (certAndSeal.getSealImage() != null && !"".equals(certAndSeal.getSealImage())) {
            sealImageData = certAndSeal.getSealImage();
            byte[] sealimageByte = Base64.decode(sealImageData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(sealimageByte, 0, sealimageByte.length);
            sealImageView.setImageBitmap(bitmap);
        }
        // The certificate validity times fill both date fields unconditionally and become the
        // default period. They must be in yyyy-MM-dd form for the submit check to parse them.
        beginDateView.setText(certAndSeal.getCertStartTime());
        endDateView.setText(certAndSeal.getCertEndTime());

        showLoading(false);
    }

    @Override
    public void onLoadSealFailed(String msg) {
        showLoading(false);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // The screen closes after showing the load error.
        finish();
    }

    @Override
    public void onSealEmpty() {

    }

    @Override
    public void onSignatureImageCreated(String sealImage) {

    }

    @Override
    public void onSaveSealFailed(String msg) {
        showLoading(false);
        Toast.makeText(this, "申请失败 " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSealSaved() {
        showLoading(false);
        Toast.makeText(this, "申请成功", Toast.LENGTH_SHORT).show();
        // Returns RESULT_OK with the intent this activity was started with, adding no extras.
        SealRequestActivity.this.setResult(RESULT_OK, getIntent());
        SealRequestActivity.this.finish();
    }

    @Override
    public void onCertIdReceived(String certId) {

    }

    @Override
    public void onSignatureImageFailed(String msg) {

    }

    @Override
    public void onSealImageReceived(String img) {

    }

    @Override
    public void onSealAuthError(int authErrCode, String msg) {

    }

    @Override
    public void onCertAuthError(int authErrCode, String msg) {

    }

    /**
     * 手写签名或选择图片的回调数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // Replaces any earlier image with the drawing's Base64 string. Unlike the
                    // picked-file path, the string is stored as received and not re-encoded.
                    sealImageData = intent.getStringExtra("img");
                    byte[] sealimageByte = Base64.decode(sealImageData, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(sealimageByte, 0, sealimageByte.length);
                    sealImageView.setImageBitmap(bitmap);
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK pick is handled; a cancelled picker leaves the current
                    // image in place.
                    handlePickedImage(intent);
                }
                break;
        }
    }

    /**
     * 根据选择照片的类型对其进行处理，并获取图片对应的数据
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handlePickedImage(Intent intent) {
        Uri uri = intent.getData();
        String imagePath = null;
        // Three kinds of URI are resolved to a file path: document URIs from the media or
        // downloads providers, other content URIs, and file URIs. Any other URI leaves imagePath
        // null, and showSealImage then shows the failure toast.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) {
                // Media document ids have the form type:rowId, and the part after the colon is the
                // row id looked up in the external images table.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                imagePath = queryFilePath(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
            } else if (isDownloadsDocument(uri) && docId.matches("\\d+")) {
                // Only a numeric downloads document id is looked up. Any other id (such as
                // "raw:/...") leaves the path null, which ends in a failure toast.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = queryFilePath(this, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri，则直接查询真实路径
            imagePath = queryFilePath(this, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            //如果是file类型的uri，则路径就是其真实路径
            imagePath = uri.getPath();
        }
        // 根据图片路径显示图片
        showSealImage(imagePath);
    }

    /**
     * 根据指定的条件来查询文件路径
     */
    private static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only the file path column is requested, and the first row's value is returned. The
        // result is null when the cursor is null or empty or when the query throws.
        String[] projection = {MediaStore.Images.Media.DATA};
        String path = null;
        Cursor cursor = null;
        try {
            // 将存储类型按相关信息查询出来
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // 按列查询文件路径信息
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                path = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                // The cursor is closed here on the normal path and again in the catch block,
                // because there is no finally.
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 判断是否为downloads类型的uri
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 判断是否为media类型的uri
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * 将不超过10KB的图片复制到应用目录并显示
     */
    private void showSealImage(String imagePath) {
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                // The limit is inclusive: a file of exactly 10240 bytes passes, and one of 10241
                // bytes shows the size toast.
                if (file.length() <= 10240L) {
                    String filesDir = String.valueOf(getFilesDir());
                    String separator = File.separator;
                    // The image is copied to files/seal/<user dir>/acme.<ext>, whose directory
                    // copyFile creates. If the copy fails, copyFile returns false and nothing is
                    // shown.
                    if (copyFile(imagePath, filesDir + "/seal" + separator + PrefsHelper.getUserDirName(this) + separator
                            + "acme." + getFileExtension(file.getName()))) {
                        // The displayed bitmap is decoded from the copy, not from the source path,
                        // and is what the request sends, as PNG.
                        Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir() + "/seal" + separator
                                + PrefsHelper.getUserDirName(this) + separator + "acme." + getFileExtension(file.getName()));
                        sealImageView.setImageBitmap(bitmap);
                        if (bitmap != null) {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            // NO_WRAP gives a single-line Base64 string. If decoding the copy
                            // fails, the bitmap is null and sealImageData keeps its previous
                            // value.
                            sealImageData = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                        }
                    }
                } else {
                    Toast.makeText(this, "请选择大小不超过10KB的图片", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 复制文件，源文件不存在时也返回true
     */
    public boolean copyFile(String sourcePath, String targetPath) {
        try {
            if (new File(sourcePath).exists()) {
                // The target directory chain is created first, because FileOutputStream does not
                // create missing parent directories.
                new File(targetPath).getParentFile().mkdirs();
                // try-with-resources closes both streams even when a read or write throws; the
                // exception then reaches the outer catch, and false is returned.
                try (InputStream input = new FileInputStream(sourcePath);
                     FileOutputStream output = new FileOutputStream(targetPath)) {
                    // Copies in 1024-byte chunks. read returns -1 at the end of the stream, and
                    // only the bytes actually read are written.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                }
                return true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取文件扩展名，没有扩展名时返回原文件名
     */
    public String getFileExtension(String fileName) {
        // Examples: "seal.png" gives "png". "seal" has no dot and is returned whole, and "seal."
        // ends with its dot, so it is also returned unchanged.
        if (fileName != null && fileName.length() > 0) {
            int lastIndexOf = fileName.lastIndexOf('.');
            if (lastIndexOf > -1 && lastIndexOf < fileName.length() - 1) {
                lastIndexOf++;
                fileName = fileName.substring(lastIndexOf);
            }
        }
        return fileName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //将回调转发给Helper处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //判断回调是否是永久没有授权
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            //提示去设置中开启权限
            new AppSettingsDialog.Builder(this).setTitle("权限请求").setRationale("选取图片需要系统存储权限,请打开系统设置修改应用程序权限。").build().show();
        }

    }

    /**
     * 检查存储权限后选择图片
     */
    @AfterPermissionGranted(1001)
    public void storage() {
        // With the permission held, the system content picker opens for any image type, and its
        // result arrives in onActivityResult under 1002.
        if (EasyPermissions.hasPermissions(this, storagePermissions)) {
            //已经拥有权限
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1002);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("为了向您提供图片选取功能，需要您授权使用存储权限");
            builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Request code 1001 matches @AfterPermissionGranted, so after a grant the
                    // library calls storage() again, which then opens the picker. This code is
                    // separate from the activity request code 1001 used for the drawing screen.
                    EasyPermissions.requestPermissions(SealRequestActivity.this, "为了向您提供图片选取功能，需要您授权使用存储权限", 1001, storagePermissions);
                }
            });
            // Cancel only dismisses the dialog; no permission request is made.
            builder.setNegativeButton(R.string.action_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

}
