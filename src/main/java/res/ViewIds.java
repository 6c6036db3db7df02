package res;

import com.cmcc.travelerdialer.R;

/** View ids under the names that the code reads them by. */
public final class ViewIds {
    public static final int actionButton = R.id.actionButton;
    public static final int actionLayout = R.id.actionLayout;
    public static final int actionText = R.id.actionText;
    public static final int buttonBar = R.id.buttonBar;
    public static final int contentLayout = R.id.contentLayout;
    public static final int dialogClose = R.id.dialogClose;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int finishButton = R.id.finishButton;
    public static final int key1 = R.id.key1;
    public static final int key2 = R.id.key2;
    public static final int key3 = R.id.key3;
    public static final int key4 = R.id.key4;
    public static final int key5 = R.id.key5;
    public static final int key6 = R.id.key6;
    public static final int key7 = R.id.key7;
    public static final int key8 = R.id.key8;
    public static final int key9 = R.id.key9;
    public static final int key10 = R.id.key10;
    public static final int key11 = R.id.key11;
    public static final int key12 = R.id.key12;
    public static final int messageText = R.id.messageText;
    public static final int optionCancel = R.id.optionCancel;
    public static final int optionFirst = R.id.optionFirst;
    public static final int optionSecond = R.id.optionSecond;
    public static final int optionThird = R.id.optionThird;
    public static final int optionTitle = R.id.optionTitle;
    public static final int progressBar = R.id.progressBar;
    public static final int progressLayout = R.id.progressLayout;
    public static final int subtitleText = R.id.subtitleText;
    public static final int titleText = R.id.titleText;

    private ViewIds() {}
}
