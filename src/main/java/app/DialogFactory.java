/*
 * Builds and shows the entry page's instruction dialog, whose play list starts with 特码 and then
 * each LotteryFormatter label joined by 、, and returns the dialog already showing.
 */
package app;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 录单页「输入说明」对话框。
 */
public abstract class DialogFactory {
    public static AlertDialog createDialog(Context context) {
        StringBuilder plays = new StringBuilder("特码");
        for (String label : LotteryFormatter.typeLabels) plays.append("、").append(label);
        String message = "1. 在原文框输入或粘贴下注内容，可一次录入多行。\n"
                + "2. 点击「识别解析」，右侧列出识别出的每一笔和合计金额。\n"
                + "3. 红色标出的内容有错误，按提示修改或点选修复写法后重新解析。\n"
                + "4. 核对无误后点击「确认入帐」保存到账本。\n\n"
                + "地区：澳门、香港（用「选择」切换）。\n"
                + "玩法：" + plays + "。";
        // A null click listener on the only button just lets it close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("输入说明").setMessage(message)
                .setPositiveButton("知道了", null).create();
        dialog.show();
        return dialog;
    }
}
