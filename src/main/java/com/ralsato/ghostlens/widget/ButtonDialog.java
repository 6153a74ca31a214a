/*
 * Builds a modal dialog with a title, a message and one to three buttons through chained setters.
 * Values set before creation are stored in fields, and onCreate applies them to the views.
 * onCreate also fixes which buttons are visible from the last setXButton call. Setters called
 * after creation update only the text, and for the title and message also their visibility.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsato.splitlens.R;

public final class ButtonDialog extends ModalDialog {

    public interface ButtonListener {
        void onButtonClick(ButtonDialog dialog);
    }

    /**
     * Null means never set; onCreate turns each null into an empty string.
     */
    private String firstText, secondText, thirdText, title, message;
    private ButtonListener firstListener, secondListener, thirdListener;
    private TextView firstButton, secondButton, thirdButton, titleView, messageView;
    /**
     * buttonCount follows the last button setter called; buttonMode copies it in onCreate and
     * picks the visible buttons.
     */
    private int buttonCount = 1, buttonMode;

    public ButtonDialog(Context context) {
        super(context);
        setCancelable(true);
        buttonMode = 1;
    }

    /**
     * Stores the text and, once the views exist, shows it. A null value leaves the button's
     * current text in place. The second and third setters work the same way.
     */
    private void setFirstText(String text) {
        this.firstText = text;
        if(firstButton != null) {
            if(this.firstText != null) firstButton.setText(this.firstText);
        }
    }

    private void setSecondText(String text) {
        this.secondText = text;
        if(secondButton != null) {
            if(this.secondText != null) secondButton.setText(this.secondText);
        }
    }

    private void setThirdText(String text) {
        this.thirdText = text;
        if(thirdButton != null) {
            if(this.thirdText != null) thirdButton.setText(this.thirdText);
        }
    }

    /**
     * An empty title hides the title view and any other text shows it. Null only clears the field,
     * and the view keeps its previous state.
     */
    public ButtonDialog setTitleText(String text) {
        this.title = text;
        if(titleView != null) {
            if(this.title != null) {
                if (this.title.isEmpty()) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(this.title);
                }
            }
        }
        return this;
    }

    public ButtonDialog setMessage(String text) {
        this.message = text;
        if(messageView != null) {
            if(this.message != null) {
                if(this.message.isEmpty()) {
                    messageView.setVisibility(View.GONE);
                }
                else {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(this.message);
                }
            }
        }
        return this;
    }

    /**
     * Setting the count to 1 means that calling this after setSecondButton or setThirdButton
     * shrinks the dialog back to a single button. Add buttons in order: first, second, third.
     */
    public ButtonDialog setFirstButton(String buttonText, ButtonListener listener) {
        this.buttonCount = 1;
        this.firstListener = listener;
        setFirstText(buttonText);
        return this;
    }

    public ButtonDialog setSecondButton(String buttonText, ButtonListener listener) {
        this.buttonCount = 2;
        this.secondListener = listener;
        setSecondText(buttonText);
        return this;
    }

    public ButtonDialog setThirdButton(String buttonText, ButtonListener listener) {
        this.buttonCount = 3;
        this.thirdListener = listener;
        setThirdText(buttonText);
        return this;
    }

    /**
     * With a listener set, the listener alone decides whether the dialog closes. With no listener,
     * the button just dismisses it.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int buttonId = v.getId();
            if(buttonId == R.id.dialog_button_firstButtonControl) {
                if (firstListener != null) {
                    firstListener.onButtonClick(ButtonDialog.this);
                } else {
                    ButtonDialog.this.dismiss();
                }
            }
            else if(buttonId == R.id.dialog_button_secondButtonControl) {
                if (secondListener != null) {
                    secondListener.onButtonClick(ButtonDialog.this);
                } else {
                    ButtonDialog.this.dismiss();
                }
            }
            else if(buttonId == R.id.dialog_button_thirdButtonControl) {
                if (thirdListener != null) {
                    thirdListener.onButtonClick(ButtonDialog.this);
                } else {
                    ButtonDialog.this.dismiss();
                }
            }
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple_layout);

        firstButton = (TextView) findViewById(R.id.dialog_button_firstButtonControl);
        secondButton = (TextView) findViewById(R.id.dialog_button_secondButtonControl);
        thirdButton = (TextView) findViewById(R.id.dialog_button_thirdButtonControl);
        titleView = (TextView) findViewById(R.id.dialog_textView_title);
        messageView = (TextView) findViewById(R.id.dialog_textView_message);

        firstButton.setOnClickListener(buttonClickListener);
        secondButton.setOnClickListener(buttonClickListener);
        thirdButton.setOnClickListener(buttonClickListener);

        // Example: if only setSecondButton("OK", l) is called, buttonMode is 2, so the first
        // button shows with empty text and the second shows "OK".
        buttonMode = buttonCount;
        setTitleText((this.title == null) ? "" : this.title);
        setMessage((this.message == null) ? "" : this.message);
        setThirdText((this.thirdText == null) ? "" : this.thirdText);
        setSecondText((this.secondText == null) ? "" : this.secondText);
        setFirstText((this.firstText == null) ? "" : this.firstText);

        // buttonCount is only ever 1, 2 or 3, so exactly one case runs. Visibility is never set
        // again after creation.
        switch(buttonMode) {
            case 1: {
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.GONE);
                thirdButton.setVisibility(View.GONE);
                break;
            }
            case 2: {
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.GONE);
                break;
            }
            case 3: {
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

}
