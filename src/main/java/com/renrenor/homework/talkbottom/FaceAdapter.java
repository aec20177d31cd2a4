/*
 * Fills a grid or list with FaceBean entries, each drawn from the item_face layout as an icon with
 * a caption, and reuses rows through a ViewHolder. Every bind attaches a click handler to the icon
 * that branches on the bean's drawable id. The camera entry asks for storage and camera
 * permissions, then starts a capture into a FileProvider Uri for test.jpg with request code 1. The
 * album entry starts a picker with request code 2. Results go back to the context, which must be
 * an Activity. Beans with an empty character show as blank cells.
 */
package com.renrenor.homework.talkbottom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.List;

public class FaceAdapter extends BaseAdapter {

    private Context context;
    private List<FaceBean> data;
    private LayoutInflater inflater;
    /**
     * Taken once in the constructor; getCount reports this value, not the list's current size.
     */
    private int size = 0;

    public FaceAdapter(Context context, List<FaceBean> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        // data must be non-null here, or the size() call throws.
        this.size = data.size();
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final FaceBean emoji = data.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent, the layout_* attributes on the item's root are ignored and the
            // grid supplies its own layout params.
            convertView = inflater.inflate(R.layout.item_face, null);
            holder.iv_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_iv_facename);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A fresh listener is set on every bind, replacing the one from the row's earlier
        // position, so a recycled view acts on its current emoji.
        holder.iv_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity mContext = (Activity) context;
                if (emoji.getId() == R.drawable.paizhao) {
                    XXPermissions.with(mContext).constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                            .permission(Permission.Group.STORAGE).permission(Manifest.permission.CAMERA).request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            // The fixed name means each capture overwrites the previous photo.
                            File vFile = new File(MyApplication.cache_fileimg + "/test.jpg");
                            if (!vFile.exists()) {
                                // Only the parent directory is created; the camera app writes the
                                // file itself.
                                vFile.getParentFile().mkdirs();
                            }
                            try {
                                // 通过 FileProvider 获取拍照输出文件的 Uri
                                Uri vFileUri = FileProvider.getUriForFile(mContext, "com.renrenor.homework.fileprovider", vFile);
                                GetPhotoUtil.capture2(mContext, vFileUri, 1);
                            } catch (Exception ex) {
                                // A failure is only written to the error log; no capture starts
                                // and the user sees nothing.
                                MyApplication.writeErrorLogToFile("【FaceAdapter 错误记录】" + ex.getMessage());
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                            dialog.setTitle("授权管理");
                            dialog.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
                            dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    XXPermissions.gotoPermissionSettings(mContext);
                                    dialogInterface.dismiss();
                                }
                            });
                            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Unlike the chat bar's dialog, cancelling here only closes
                                    // the dialog and keeps the activity open.
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                // A separate check against a different drawable id, so at most one of the two
                // actions runs for a bean.
                if (emoji.getId() == R.drawable.xiangce) {
                    GetPhotoUtil.pick((Activity) context, 2);
                }
            }
        });
        // Recycled rows keep their old icon and caption, so a blank entry must clear them
        // explicitly.
        if (TextUtils.isEmpty(emoji.getCharacter())) {
            convertView.setBackground(null);
            holder.iv_face.setImageDrawable(null);
            holder.nameView.setText("");
        } else {
            // The bean is stored on the icon so other code holding the view can recover the entry.
            holder.iv_face.setTag(emoji);
            holder.iv_face.setImageResource(emoji.getId());
            holder.nameView.setText(emoji.getCharacter());
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView iv_face;
        //标签面板显示内容；
        TextView nameView;
    }
}
