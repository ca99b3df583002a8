package javax.microedition.androidwrapper;

import android.util.Log;

/**
 * Placeholder choice group: every call logs an error and returns 0, false or null, so callers see
 * an empty group with nothing selected.
 */
public class ChoiceGroupStub extends Item implements ChoiceGroupApi {

	/**
	 * Label and type are discarded; only the error is logged.
	 */
	public ChoiceGroupStub(String label, int choiceType) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  javax/microedition/lcdui/ChoiceGroup(java.lang.String p0, int p1)");
	}


	public ChoiceGroupStub (String label, int choiceType, String[] stringElements, BitmapImage[] imageElements){
			Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  javax/microedition/lcdui/ChoiceGroup(java.lang.String p0, int p1, java.lang.String[] p2, javax.microedition.lcdui.Image[] p3)");
		}

	

	@Override
	 public int size2()
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  size()");
		// Always 0, so loops over the items run zero times.
		return 0;
	}


	@Override
	 public int append3(String string, BitmapImage image)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  append(java.lang.String p0, javax.microedition.lcdui.Image p1)");
		// Returns 0 even though nothing is stored.
		return 0;
	}


	@Override
	 public int getSelectedFlags2(boolean[] aboolean)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getSelectedFlags(boolean[] p0)");
		// The passed array is left untouched.
		return 0;
	}


	@Override
	 public String getString3(int i)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getString(int p0)");
		// Null here, so callers must not dereference the returned string.
		return null;
	}


	@Override
	 public void insert3(int i, String string, BitmapImage image)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  insert(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
	}


	@Override
	 public void setFont2(int i, Font font)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setFont(int p0, javax.microedition.lcdui.Font p1)");
	}


	@Override
	 public void setSelectedIndex2(int i, boolean flag)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setSelectedIndex(int p0, boolean p1)");
	}


	@Override
	 public BitmapImage getImage4(int i)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getImage(int p0)");
		// Null here; no image is ever stored.
		return null;
	}


	@Override
	 public void deleteAll2()
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  deleteAll()");
	}


	@Override
	 public void set2(int i, String string, BitmapImage image)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  set(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
	}


	@Override
	 public void setSelectedFlags2(boolean[] aboolean)
	
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setSelectedFlags(boolean[] p0)");
	}


	@Override
	 public int getSelectedIndex2()
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getSelectedIndex()");
		// Returns 0 rather than a "none selected" marker, so callers cannot tell an empty group
		// apart.
		return 0;
	}


	@Override
	 public void delete2(int i)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  delete(int p0)");
	}


	@Override
	 public int getFitPolicy2()
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getFitPolicy()");
		return 0;
	}


	@Override
	 public boolean isSelected2(int i)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  isSelected(int p0)");
		// Every index reads as unselected.
		return false;
	}


	@Override
	 public void setFitPolicy2(int i)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  setFitPolicy(int p0)");
	}


	@Override
	 public Font getFont2(int i)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/ChoiceGroup :: public  getFont(int p0)");
		// Null here; callers need their own fallback font.
		return null;
	}
}
