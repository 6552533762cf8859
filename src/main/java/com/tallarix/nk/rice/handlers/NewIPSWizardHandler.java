/*
 * Opens the NewIPSWizard in a dialog parented on the injected shell and ignores the dialog's
 * return code.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.newwizard.NewIPSWizard;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;

public class NewIPSWizardHandler {

    @Execute
    public void execute(Shell shell) {
        INewWizard wizard = new NewIPSWizard();

        WizardDialog dlg = new WizardDialog(shell, wizard);

        dlg.open();
    }
}
