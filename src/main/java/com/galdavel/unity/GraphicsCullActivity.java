/*
 * Lets Unity get a photo from the camera or the gallery, shrink it and receive back a file name.
 * The static TakePhoto starts this activity on the UI thread with its arguments as string extras;
 * onCreate copies them into fields, and GetPicture asks for storage and camera permissions,
 * re-entering through onRequestPermissionsResult until it can launch the camera or the picker.
 * onActivityResult then loads the image, scales and crops it to a centre square of cull_width
 * pixels when both sides are larger, applies the EXIF rotation, writes it as image.jpg under
 * texture_path, sends Unity that name and finishes.
 */
package com.galdavel.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicsCullActivity extends Activity {
    /* 用来标识请求照相功能的activity */
    public static final int PHOTOHRAPH = 1;
    /* 用来标识请求gallery的activity */
    public static final int PHOTOZOOM = 2;

    /* 剪切图片 */
    public static final int PHOTORESOULT = 3;

    /**
     * MIME pattern given to the gallery picker so that any image type can be chosen.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
    // 拍照存储的图片名称
    public static final String FILE_NAME = "image.jpg";

    /**
     * Same value as Activity.RESULT_CANCELED (0); onActivityResult compares resultCode with it.
     */
    public static final int NONE = 0;

    // 回调函数
    private String create_photo_callback_functionname;

    // 游戏对象名称
    private String gameobj_name;

    // 纹理路径
    private String texture_path;

    //获取之前传递过来的数据action（区分是拍照还是图库）
    private  String action;

    // 包名
    private static String package_name;

    /**
     * Edge length in pixels of the square crop, parsed from the cull_width string extra.
     */
    private int cull_width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        gameobj_name = intent.getStringExtra("gameobj_name");
        texture_path = intent.getStringExtra("texture_path");
        create_photo_callback_functionname = intent.getStringExtra("create_photo_callback_functionname");
        // The extra must be a decimal integer string; a missing or non-numeric value makes
        // parseInt throw, and onCreate fails before anything is requested.
        cull_width =  Integer.parseInt(intent.getStringExtra("cull_width"));
        //获取之前传递过来的数据action（区分是拍照还是图库）
        action = intent.getStringExtra("str");
        // 添加获得图片的功能
        GetPicture();

    }

    /**
     * Picks the next step from the permissions held: storage (with camera) first, then camera
     * alone for "takePhoto", then the camera or gallery launch. Every request uses code 2, so
     * onRequestPermissionsResult calls this again and the next check runs. action must be
     * non-null; any value other than "takePhoto" opens the gallery.
     */
    private void GetPicture()
    {
        if (ContextCompat.checkSelfPermission(GraphicsCullActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 权限不足，申请读取读写的权限
            ActivityCompat.requestPermissions(GraphicsCullActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},2);
        } else {
            // 有权限读取执行此处的代码
            if(action.equals("takePhoto")&&ContextCompat.checkSelfPermission(GraphicsCullActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                //申请相机权限
                ActivityCompat.requestPermissions(GraphicsCullActivity.this,new String[]{Manifest.permission.CAMERA},2);
            }else {
                //如果点击的是相机
                if(action.equals("takePhoto"))
                {
                    //跳转到相机
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //指定图片存放的位置，指定后，在onActivityResult里得到的data为null
                    File tempFile = new File(Environment.getExternalStorageDirectory(),"temp.jpg");
                    //tempUri为该图片的路径
                    Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(GraphicsCullActivity.this,
                            getPackageName()+".fileProvider", tempFile) : Uri.fromFile(tempFile);
                    // The camera writes the full image to temp.jpg instead of returning it, and
                    // onActivityResult rebuilds the same path and Uri to read it back. On Android
                    // N and later the authority, package name plus ".fileProvider", must match a
                    // provider declared for the app, or getUriForFile throws.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                    // 授予相机应用读取该URI的临时权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, PHOTOHRAPH);
                }else{
                    //跳转到相册
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                    // The picked item's content Uri comes back in data and is handled under
                    // PHOTOZOOM.
                    startActivityForResult(intent, PHOTOZOOM);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Only the first result is checked; for the storage request that is
        // WRITE_EXTERNAL_STORAGE. A denial closes the activity without calling Unity.
        if(requestCode == 2) {
            //判断申请结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetPicture();
            } else {
                finish();
            }
        }
    }


    /**
     * The context must be an Activity, as the cast requires. The intent is built on the UI thread,
     * and cull_width travels as a string that onCreate parses.
     */
    public static void TakePhoto(final Context context,final String action,final String texturePath,final String gameobj_name,final String callback_functionname,final String  cull_width)
    {
        // 得到一个Activity实例
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //获取包名
                package_name = context.getApplicationContext().getPackageName();
                System.out.println("-----------------------------runOnUiThread----------package name:"+package_name);
                Intent intent=new Intent(context,GraphicsCullActivity.class);
                intent.putExtra("str",action);
                intent.putExtra("gameobj_name",gameobj_name);
                intent.putExtra("texture_path",texturePath);
                intent.putExtra("create_photo_callback_functionname",callback_functionname);
                intent.putExtra("cull_width",cull_width);
                context.startActivity(intent);
            }
        });
    }

    @Override

    protected  void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //resultcode是否等于-1是说明是否有数据返回，当拍好照片点击左下角的对号，
        //有数据返回，当点击右下角的差号，设置为 RESULT_CANCELED，无数据返回。

        System.out.println("requestcode:"+requestCode+"  resultcode:"+resultCode);
        // Backing out of the camera or the picker closes the activity with no callback to Unity.
        if(resultCode == NONE) {
            finish();
            return;
        }
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // 设置文件保存路径这里放在跟目录下
            File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");

            System.out.println("-----------------------------  the picture is null?"+(picture == null));
            System.out.println("--------------------------------  file is exit:"+picture.exists());

            Uri imageUri = null;
            // Same path and authority as in GetPicture, so this Uri points at the file the camera
            // wrote.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(GraphicsCullActivity.this, getPackageName() + ".fileProvider", picture);
            } else {
                imageUri = Uri.fromFile(picture);
            }

            try {
                System.out.println("---------------------------  url:"+imageUri.getPath());
                // The path lets ExifInterface read the orientation from the file itself. Unity
                // receives only the bare FILE_NAME; the saved image is at texture_path/FILE_NAME.
                startPhotoZoom(imageUri, Environment.getExternalStorageDirectory() + "/temp.jpg");
                System.out.println("----------------------------- save file scuccess");
                UnityPlayer.UnitySendMessage(gameobj_name, create_photo_callback_functionname, FILE_NAME);
                finish();
            } catch (Exception e) {
                System.out.println("--------------------------------------  "+e.toString());
                finish();
            }
        }

        if(data == null) {
            System.out.println("the data is null");
            return;
        }
        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            try {
                // getPath turns the content Uri into a file path so that ExifInterface can read
                // the picked file's orientation.
                startPhotoZoom(data.getData(),getPath(data.getData()));
                UnityPlayer.UnitySendMessage(gameobj_name, create_photo_callback_functionname, FILE_NAME);
                finish();
            }catch (Exception e) {
                System.out.println("-----------------------------  "+e.toString());
                finish();
            }

        }
        // 处理结果
        else if (requestCode == PHOTORESOULT) {
            // Here the bitmap arrives in the "data" extra; it is saved to texture_path/FILE_NAME
            // before Unity is called.
            Bundle extras = data.getExtras();
            System.out.println("---------------------------------  ready return");
            if (extras != null) {
                System.out.println("---------------------------------  extras");
                Bitmap photo = extras.getParcelable("data");
                try {
                    SaveBitmap(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("-------------------  eeee:"+e.toString());
                }

                //当找不到该路径下的图片时，结束当前Activity
                if (! new File(texture_path+"/"+FILE_NAME).exists())
                {
                    System.out.println("-------------图片不存在");

                    finish();
                }

                try {
                    System.out.println("---------------------------------  gameobj——name"+gameobj_name+"   "+create_photo_callback_functionname+"   " );
                    UnityPlayer.UnitySendMessage(gameobj_name, create_photo_callback_functionname, FILE_NAME);
                }catch (Exception e)
                {
                    System.out.println("---------------------------------   "+e.toString());
                }

                finish();
            } else {
                System.out.println("222222222222222222222222" );
                finish();
            }
        } else {
            System.out.println("not the request code!");
            finish();
        }
    }

    /**
     * Used by both the camera and the gallery paths: decodes the full image from uri, scales and
     * crops it, then rotates it by the EXIF orientation read from path, which must name the same
     * image. Only the 90, 180 and 270 tags rotate; any other tag leaves 0 degrees. A null from
     * centerSquareScaleBitmap makes getWidth throw, and the callers' catch then finishes with no
     * callback.
     */
    public void startPhotoZoom(Uri uri,String path) throws FileNotFoundException, IOException {

        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        bitmap = centerSquareScaleBitmap(bitmap, cull_width);


        ExifInterface exif = new ExifInterface(path);
        //根据Orientation转换


        int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degree = 0;
        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();

        matrix.setRotate(degree);

        // With degree 0 the matrix is the identity; a square crop stays the same size for 90, 180
        // or 270.
        Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);

        System.out.println("-----------------------------------  the bitmap is null?"+(bit==null));
        SaveBitmap(bit);
    }


    /**
     * 通过uri获取文件的绝对路径
     */
    private String getPath(Uri uri){
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle. The first row's DATA column
        // holds the file path; a cursor without that column makes getColumnIndexOrThrow throw.
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Returns an edgeLength square from the middle of bitmap, or null for a null bitmap, an
     * edgeLength of zero or less, or a failed scale or crop. The image is scaled first so that its
     * shorter side equals edgeLength. If either side is already at most edgeLength, the bitmap
     * comes back unchanged and may not be square.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength)
    {
        if(null == bitmap || edgeLength <= 0)
        {
            return  null;
        }

        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();

        if(widthOrg > edgeLength && heightOrg > edgeLength)
        {
            //压缩到一个最小长度是edgeLength的bitmap
            int longerEdge = edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg);
            int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;
            int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;
            Bitmap scaledBitmap;

            try{
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
            catch(Exception e){
                return null;
            }

            //从图中截取正中间的正方形部分。
            int xTopLeft = (scaledWidth - edgeLength) / 2;
            int yTopLeft = (scaledHeight - edgeLength) / 2;

            try{
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);
                scaledBitmap.recycle();
            }
            catch(Exception e){
                return null;
            }
        }

        return result;
    }

    /**
     * Writes photo as a quality-100 JPEG to texture_path/FILE_NAME, creating the directories first
     * and replacing any earlier image.jpg. A failure to open the file is rethrown, while flush and
     * close errors are only printed.
     */
    public void SaveBitmap(Bitmap photo) throws IOException {
        FileOutputStream out = null;
        try{
            File file = new File(texture_path);
            if(!file.exists()){
                System.out.println("-----------------------the directory is not exit and create");
                file.mkdirs();// 创建文件夹
            }else{
                System.out.println("-----------------------the directory is  exit");
            }
            out = new FileOutputStream(texture_path+"/"+FILE_NAME);

        } catch (FileNotFoundException e) {
            System.out.println("-------------------------------------   graphics");
            e.printStackTrace();
            throw e;
        }

        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件

        try {
            out.flush();
            System.out.println("---------------------------- savefiling ");
        } catch (IOException e) {
            System.out.println("---------------------------- savefile ");
            e.printStackTrace();
        }

        try {
            out.close();
            System.out.println("---------------------------- savefile fnished");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("---------------------------- savefile error");
        }

    }

}
