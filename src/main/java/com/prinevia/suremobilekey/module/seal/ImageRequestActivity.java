/*
 * Collects a handwriting image and submits it through the seal presenter. Tapping the preview
 * opens the capture screen under request 1001, whose result comes back as a Base64 string in the
 * "img" extra. The storage() route opens the system picker under request 1002 once storage
 * permission is held. The picked file is resolved to a path, size-checked, copied into app storage
 * and re-encoded as PNG Base64. Either route fills base64Image and the preview; the request button
 * sends base64Image, and onSaveSuccess returns RESULT_OK and closes.
 */
package com.prinevia.suremobilekey.module.seal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.SealInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AfterPermissionGranted;
import seal.SealPresenter;
import seal.SealPresenter2;
import seal.SealView;
import app.device.PrefsHelper;

/**
 * 申请手写图片
 */
public class ImageRequestActivity extends BaseActivity implements SealView, View.OnClickListener,
        EasyPermissions.PermissionCallbacks{
    /**
     * storage() needs every entry here before it opens the picker.
     */
    private final static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private SealPresenter sealPresenter;

    private TextView titleText;
    private ImageView backButton;
    private ImageView handImage;
    private LinearLayout imageLayout;
    private Button requestButton;

    /**
     * Starts empty, so the request button refuses to submit until a handwriting capture or a
     * picked image returns.
     */
    private String base64Image = "";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        // When all are granted it also runs the @AfterPermissionGranted method with the same code.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * A plain denial shows nothing. The settings dialog appears only when a permission was denied
     * permanently, since the system will no longer ask.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setTitle("权限请求")
                    .setRationale("图片选取需要系统存储权限,请打开系统设置修改应用程序权限。")
                    .build().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two request codes arrive here: 1001 from the handwriting screen and 1002 from the image
        // picker. Any other result code leaves the preview and base64Image untouched.
        if(requestCode == 1001){
            if(resultCode == Activity.RESULT_OK){
                // The extra is kept exactly as received and is what gets submitted; it is decoded
                // only to show the preview.
                base64Image = data.getStringExtra("img");
                byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                handImage.setImageBitmap(bitmap);
            }
        }else if(requestCode == 1002){
            if(resultCode == Activity.RESULT_OK){
                handleSelectedImage(data);
            }
        }
    }

    /**
     * 从选取结果的uri解析出图片路径并显示
     */
    @TargetApi(19)
    private void handleSelectedImage(Intent data) {
        // Resolves the picked Uri to a file path. Media document ids have the form "type:id", e.g.
        // "image:42" gives "42" for the MediaStore query. Download document ids are used whole as
        // a number. Other authorities, schemes and download ids leave the path null, which ends in
        // a failure toast.
        Uri uri = data.getData();
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的uri,则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) {
                String id = docId.split(":")[1];//解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=?";
                imagePath = getDataColumn(this,MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
            } else if (isDownloadsDocument(uri) && docId.matches("\\d+")) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getDataColumn(this,contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的Uri
            imagePath = getDataColumn(this,uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            //如果是file类型的Uri,直接获取路径
            imagePath = uri.getPath();
        }
        // Reached on every branch, so a null path still produces the failure toast.
        showSelectedImage(imagePath);
    }

    /**
     * Accepts files up to 10240 bytes (10 KB) inclusive and copies them to seal/<user
     * id>/prinevia.<ext> under the files dir. This replaces any earlier copy with the same
     * extension. The preview shows only if the copy succeeds, and base64Image then holds it as PNG.
     */
    private void showSelectedImage(String imagePath) {
        if (imagePath != null) {
            File file = new File(imagePath);
            if(file.exists()){
                // The limit is inclusive: a 10240-byte file passes, while 10241 bytes shows the
                // size toast.
                if(file.length() <= 10240) {
                    // Without a usable dot the whole name comes back, so "photo" gives
                    // prinevia.photo.
                    String extension = getFileExtension(file.getName());
                    // The user id from preferences gives each user a separate folder.
                    String sealFile = getFilesDir() + "/seal" + File.separator + PrefsHelper.getUserId(this) + File.separator + "prinevia." + extension;
                    if (copyFile(imagePath, sealFile)) {
                        sealFile = getFilesDir() + "/seal" + File.separator + PrefsHelper.getUserId(this) + File.separator + "prinevia." + extension;
                        // The copy is decoded rather than the source. A file that is not an image
                        // gives null, which clears the preview and leaves base64Image as it was.
                        Bitmap bitmap = BitmapFactory.decodeFile(sealFile);
                        handImage.setImageBitmap(bitmap);
                        if (bitmap != null) {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value has no effect. NO_WRAP gives
                            // one line with no line breaks.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            base64Image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                        }
                    }
                }else{
                    Toast.makeText(this,"请选择大小不超过10KB的图片",Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this,"获取图片失败",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this,"获取图片失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 通过uri和selection来获取真实的图片路径
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Reads the DATA column of the first row only. A null cursor, no rows or any exception
        // gives null, and the cursor is closed on every path.
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            // 查询失败时返回null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * @param uri the Uri to check
     * @return Whether the Uri authority is MediaProvider
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    /**
     * @param uri the Uri to check
     * @return Whether the Uri authority is DownloadsProvider
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.title_back) {
            finish();
        }else if(v.getId() == R.id.image_image){
            // The capture screen returns its Base64 result under request 1001.
            startActivityForResult(new Intent(this,SealHandActivity.class),1001);
        }else if(v.getId() == R.id.request_image_button){
            // Null covers a capture result that carried no "img" extra.
            if(base64Image == null || "".equals(base64Image)){
                Toast.makeText(this,"请先采集手写图片",Toast.LENGTH_SHORT).show();
            }else {
                showProgress(true);
                // Progress stays on until onSaveSuccess or showError turns it off.
                sealPresenter.saveHandImage(base64Image);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_image);

        titleText = findViewById(R.id.title_text);
        backButton = findViewById(R.id.title_back);
        imageLayout = findViewById(R.id.image_layout);
        handImage = findViewById(R.id.image_image);
        requestButton = findViewById(R.id.request_image_button);

        titleText.setText("手写图片");
        handImage.setOnClickListener(this);
        backButton.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        // Only onSaveSuccess and showError react on this screen; the other SealView callbacks have
        // empty bodies.
        sealPresenter = new SealPresenter2(this);
    }

    @Override
    public void onSealInfoLoaded(SealInfo sealInfo) {

    }

    @Override
    public void onCertLoaded(CertAndSeal certAndSeal) {

    }

    @Override
    public void onSealLoaded(String s) {

    }

    @Override
    public void onSaveStarted(String savingDoc) {

    }

    @Override
    public void onSaveSuccess() {
        showProgress(false);
        Toast.makeText(this,"保存成功",Toast.LENGTH_SHORT).show();
        // MySealActivity opens this screen under request 1002 and reloads the hand image when it
        // gets RESULT_OK.
        setResult(Activity.RESULT_OK,this.getIntent());
        finish();
    }

    @Override
    public void onSaveFailure(String docTitle) {

    }

    @Override
    public void onSealError(int code, String err) {

    }

    @Override
    public void onEmptyResult() {

    }

    @Override
    public void onHandImageLoaded(String handImage) {

    }

    @Override
    public void showError(String message) {
        showProgress(false);
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWarning(String message) {

    }

    @Override
    public void onImageError(int code, String err) {

    }

    /**
     * 复制文件
     * @param oldPath 原文件路径
     * @param newPath 复制后路径
     * @return 复制失败时返回false
     */
    public boolean copyFile(String oldPath, String newPath) {
        // Returns true even when the source is missing and nothing is copied, and false only when
        // an exception is thrown. An existing target file is overwritten; a missing folder is made.
        try {
            File oldfile=new File(oldPath);
            int byteread = 0;
            if (oldfile.exists()) { //文件存在时
                // Creates the seal/<user id> folder on first use. The mkdirs result is ignored, so
                // a failure shows up as an exception when the stream opens.
                new File(newPath).getParentFile().mkdirs();
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    // Copies in 1024-byte chunks and writes only the count each read returns. A
                    // 2500-byte file is written as 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];

                    while ( (byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the text after the last dot, so "sign.png" gives "png". A trailing dot ("a.") or no
     * dot returns the whole name, and null or empty input is returned as is.
     */
    public String getFileExtension(String fullName) {
        String fileName = fullName;
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if ((dot >-1) && (dot < (fileName.length() - 1))) {
                return fileName.substring(dot + 1);
            }
        }
        return fileName;
    }

    @AfterPermissionGranted(1001)
    public void storage(){
        // With permission, opens the system picker for any image type under request 1002. Without
        // it, a dialog explains first, and only its confirm button requests permission under code
        // 1001. A grant for code 1001 reruns this method through the annotation.
        if(EasyPermissions.hasPermissions(this,PERMISSIONS)){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1002);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = "为了向您提供图片选取功能，需要您授权使用存储权限";
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EasyPermissions.requestPermissions(ImageRequestActivity.this,"为了向您提供图片选取功能，需要您授权使用存储权限",1001,PERMISSIONS);
                }
            });
            builder.setNegativeButton(R.string.action_cancel,null);
            builder.create().show();
        }
    }

}
