/*
 * Shows how the run ended: a heading that can be relabelled, a text area for the outcome, an
 * optional list of related products appended to it, and a Close button that fires CLOSE to the
 * page's listener.
 */
package com.pritania.Gui.Pages;

import com.pritania.Gui.States.eMainViewAction;
import com.pritania.NetworkApi.RelProduct;
import com.pritania.NetworkApi.RelProductList;

import javax.swing.JButton;
import javax.swing.JTextArea;

public class PageFinish extends Page
{
    public PageFinish()
    {
        super("Finish");
        mText = addTextArea();
        addButtons(action(new JButton("Close"), eMainViewAction.CLOSE));
    }

    public void setLabel(String inLabel)
    {
        mHeading.setText(inLabel);
    }

    public void setText(String inText)
    {
        mText.setText(inText);
    }

    public void addText(String inText)
    {
        addLine(mText, inText);
    }

    // the related products that are not installed
    public void setRelatedProducts(RelProductList inProducts)
    {
        // When the list or its contents are null or empty, nothing is added and the text stays as
        // it was.
        if (inProducts == null || inProducts.mRelProducts == null || inProducts.mRelProducts.isEmpty())
            return;

        // The leading newline, after the one addLine puts in, leaves a blank line before the list.
        addText("\nYou may also be interested in these products:");
        for (RelProduct product : inProducts.mRelProducts)
            addText(product.mTitle + ": " + product.mHref);
    }

    private final JTextArea mText;
}
