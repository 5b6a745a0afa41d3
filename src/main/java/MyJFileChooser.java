import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Extends JFileChooser with functionality to add a file extension to the
 * selected file if no extension is given.
 */
public class MyJFileChooser extends JFileChooser
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * Calls the super class constructor and sets the Matlab script (*.m) filter
   * to this object.
   */
  public MyJFileChooser()
  {
    super();
    setFileFilter(new FileNameExtensionFilter("Matlab script (*.m)", "m"));
  }

  /**
   * On save in a save dialog, if the selected file has no extension added
   * the .m extension is added.
   */
  @Override
  public void approveSelection()
  {
    // if current dialog is a save dialog and the selected file has no
    // extension and the filter is not the accept all file filter: append the
    // current extension
    if(getDialogType() == SAVE_DIALOG)
    {
      // make the file name contain the right extension if necessary
      File fExt = getSelectedFile();
      // A dot anywhere in the name counts as an extension, so "a.b" is kept as is; with the
      // all-files filter chosen no extension is ever added.
      if(!fExt.getName().contains(".") && getFileFilter() != getAcceptAllFileFilter())
      {
        // The ".m" suffix is fixed here and does not follow the active filter's extensions.
        fExt = new File(fExt.getAbsolutePath() + ".m");
      }

      // if the file already exists, ask for user confirmation
      if (fExt.exists())
      {
        int response = JOptionPane.showConfirmDialog(this, 
            fExt.getName() + " already exists.\nDo you want to replace it?",
            "Confirm Save As", JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        // Any answer but Yes, including closing the prompt, returns without approving, so the
        // dialog stays open for another choice.
        switch (response)
        {
          case JOptionPane.YES_OPTION:
            break;
          default:
            return;
        }
      }

      // write the selected file and exit the dialog
      setSelectedFile(fExt);
      super.approveSelection();
    }
    else
    {
      // Open dialogs get no extension handling and no overwrite prompt.
      super.approveSelection();
    }
  }
}
