/*
 * Collects a product suggestion from a form and posts it to the server, optionally after a photo
 * is taken. onActivityCreated binds the views and requests the spinner choices with
 * "getHelpUsOutFormData". The reply arrives in onApiRequestFinished, which fills the three
 * spinners. A submit click validates the fields and copies them into mFormData, then either sends
 * at once or first launches the camera, in which case onActivityResult adds the image entry and
 * sends. mFormData is the state shared between the click and the camera result, so it is also
 * saved and restored when the fragment is recreated.
 */
package org.evvidor.android1.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;
import com.evmeto.utils.SpinnerData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.evvidor.android1.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpUsOutFragment extends EvmetoFragment implements
        View.OnClickListener, ApiRequest.ApiFinishListener {
    private static final String TAG = "HelpUsOutFragment";

    /**
     * Request code passed to startActivityForResult in takePhoto and matched in onActivityResult;
     * any other code reaching onActivityResult shows the generic error dialog.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 8394;

    protected EditText mProductName;
    protected EditText mUpc;
    protected EditText mMaterial;
    protected Spinner mIndustry;
    protected Spinner mCountry;
    protected Spinner mCertification;
    protected ArrayAdapter<SpinnerData> mIndustryAdapter;
    protected ArrayAdapter<SpinnerData> mCountryAdapter;
    protected ArrayAdapter<SpinnerData> mCertificationAdapter;
    protected CheckBox mIncludePicture;
    protected Button mSubmitButton;
    protected Button mCancelButton;
    /**
     * Opened only by sendForm, so it stays null during the initial form-data request, which is why
     * onApiRequestFinished null-checks it before dismissing.
     */
    protected ProgressDialog mDialog;

    /**
     * Field values built in onClick under the keys the request sends, and null until the first
     * valid submit. It must outlive the camera activity, so it is saved in onSaveInstanceState and
     * read back in onActivityCreated.
     */
    private HashMap<String, String> mFormData;
    /**
     * File name under external storage where the camera writes the photo; takePhoto and
     * onActivityResult both build the same path from it, so the two stay in step only through this
     * field.
     */
    private String mImageFileName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the form built before a camera launch in case the fragment was recreated
            // while the camera ran; the image branch of onActivityResult then adds to it.
            mFormData = (HashMap<String, String>) savedInstanceState
                    .getSerializable("mFormData");
        }
        mImageFileName = getResources().getString(
                R.string.helpusout_image_file_name);

        mIncludePicture = (CheckBox) getActivity().findViewById(
                R.id.include_picture);
        mProductName = (EditText) getActivity().findViewById(
                R.id.product_name_field);
        mUpc = (EditText) getActivity().findViewById(R.id.upc_field);
        mIndustry = (Spinner) getActivity().findViewById(R.id.industry_spinner);
        mCountry = (Spinner) getActivity().findViewById(R.id.country_spinner);
        mCertification = (Spinner) getActivity().findViewById(
                R.id.certification_spinner);
        mMaterial = (EditText) getActivity().findViewById(R.id.material_field);

        mSubmitButton = (Button) getActivity().findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(this);

        mApiRequest = new ApiRequest(getActivity());
        mApiRequest.setApiFinishListener(this);

        // Loads the industry, country and certification choices; no progress dialog is shown for
        // this request, and the reply reaches onApiRequestFinished, which fills the spinners.
        mApiRequest.callApi("getHelpUsOutFormData", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_us_out, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending form so the image branch of onActivityResult still has it after the
        // fragment is rebuilt.
        outState.putSerializable("mFormData", mFormData);
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent unless validateFields passes; otherwise it has already shown its own
        // error dialog.
        if (validateFields()) {
            // submit to server
            mFormData = new HashMap<String, String>();

            mFormData.put("product_name", mProductName.getText().toString());
            mFormData.put("upc", mUpc.getText().toString());
            // The casts rely on validateFields having confirmed a selection in every spinner; each
            // selected entry's getValue() is what gets sent as the id.
            mFormData.put("industry_id", ((SpinnerData) mIndustry
                    .getSelectedItem()).getValue());
            mFormData.put("country_id", ((SpinnerData) mCountry
                    .getSelectedItem()).getValue());
            mFormData.put("certification_id", ((SpinnerData) mCertification
                    .getSelectedItem()).getValue());
            mFormData.put("materials", mMaterial.getText().toString());

            // With the box checked, sending waits for the camera result; otherwise the form goes
            // out now with no "image" entry.
            if (mIncludePicture.isChecked())
                this.takePhoto();
            else
                this.sendForm();
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Tells the camera app to write the full image to this file, which onActivityResult later
        // checks for.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        mImageFileName)));
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void sendForm() {
        try {
            // Indeterminate dialog, dismissed by onApiRequestFinished when the reply arrives.
            mDialog = ProgressDialog.show(getActivity(),
                    "Submitting your product!", "Please wait...", true);

            mApiRequest.callApi("helpUsOut", mFormData);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to upload the data",
                    Toast.LENGTH_LONG).show();
            Log.e("Camera-ERROR", e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
            // A cancelled or failed capture sends nothing; the next submit rebuilds mFormData
            // anyway.
            if (resultCode == Activity.RESULT_OK) {
                File image = new File(Environment.getExternalStorageDirectory(),
                        mImageFileName);

                if (image.exists()) {
                    // Only the marker string "to_upload" is stored under "image"; the map itself
                    // carries no image bytes.
                    mFormData.put("image", "to_upload");
                    sendForm();
                } else {
                    Toast.makeText(getActivity(), "Image NOT found!",
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        default:
            DialogHelper.showDialog("Unexpected error occured", getActivity());
            break;
        }
    }

    protected boolean validateFields() {
        // Collects every problem before showing anything, one line each. For example, an empty
        // product name and an empty UPC give a two-line dialog and a false return, while filled
        // fields with all three spinners selected return true.
        String error = "";
        if (mProductName.getText().length() == 0) {
            error = error.concat("Please enter a product name.\n");
        }

        if (mUpc.getText().length() == 0) {
            error = error.concat("Please enter a UPC code.\n");
        }

        // A spinner reports no selected item when it has no adapter or an empty one, such as
        // before the form data has arrived or when the server sent no entries for it.
        if (mIndustry.getSelectedItem() == null || mCountry.getSelectedItem() == null
                || mCertification.getSelectedItem() == null) {
            error = error.concat("Please choose an industry, a country and a certification.\n");
        }

        if (error.length() > 0) {
            DialogHelper.showDialog(error, getActivity());
            return false;
        }

        return true;
    }

    /**
     * Fills the country, industry and certification spinners from the "data" object of the
     * form-data reply. Each array holds objects that wrap a "Country", "Industry" or
     * "Certification" object with "name" and "id", and each becomes a SpinnerData built from that
     * name and id. A JSONException stops only the list being parsed: entries added before it stay,
     * so if the third country lacks "id" the spinner still shows the first two, and the other two
     * lists are built independently.
     */
    private void initializeSpinners(JSONObject json) {
        ArrayList<SpinnerData> data;

        // Get countries
        data = new ArrayList<SpinnerData>();

        try {
            JSONArray countries = json.getJSONArray("Countries");

            for (int i = 0; i < countries.length(); i++)
                data.add(new SpinnerData(countries.getJSONObject(i)
                        .getJSONObject("Country").getString("name"), countries
                        .getJSONObject(i).getJSONObject("Country")
                        .getString("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set even when parsing failed, possibly over an empty list, which
        // validateFields then reports as a missing choice.
        mCountryAdapter = new ArrayAdapter<SpinnerData>(getActivity(),
                android.R.layout.simple_spinner_item, data);
        mCountryAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountry.setAdapter(mCountryAdapter);

        // Get industries
        data = new ArrayList<SpinnerData>();

        try {
            JSONArray industries = json.getJSONArray("Industries");

            for (int i = 0; i < industries.length(); i++)
                data.add(new SpinnerData(industries.getJSONObject(i)
                        .getJSONObject("Industry").getString("name"),
                        industries.getJSONObject(i).getJSONObject("Industry")
                                .getString("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIndustryAdapter = new ArrayAdapter<SpinnerData>(getActivity(),
                android.R.layout.simple_spinner_item, data);
        mIndustryAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIndustry.setAdapter(mIndustryAdapter);

        // Get certifications
        data = new ArrayList<SpinnerData>();

        try {
            JSONArray certifications = json.getJSONArray("Certifications");

            for (int i = 0; i < certifications.length(); i++)
                data.add(new SpinnerData(certifications.getJSONObject(i)
                        .getJSONObject("Certification").getString("name"),
                        certifications.getJSONObject(i)
                                .getJSONObject("Certification").getString("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCertificationAdapter = new ArrayAdapter<SpinnerData>(getActivity(),
                android.R.layout.simple_spinner_item, data);
        mCertificationAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCertification.setAdapter(mCertificationAdapter);
    }

    @Override
    public void onApiRequestFinished(JSONObject result) {
        // This listener serves both the form-data request and the submission; only the submission
        // opened a dialog.
        if (mDialog != null)
            mDialog.dismiss();

        if (result == null) {
            DialogHelper.showDialog(
                    "Error communicating with server! Please try again.",
                    getActivity());
            return;
        }

        try {
            // A success reply with "data" is handled as the form-data reply, and a success reply
            // without it as the answer to a submission. Any JSONException, including a missing
            // "result" key, is only printed.
            if (result.get("result").toString().equals("success")) {
                if (result.has("data")) {
                    initializeSpinners(result.getJSONObject("data"));
                } else {
                    // After a successful submission the reply's "errors" text is toasted and the
                    // activity goes back; if the reply has no "errors" key, the JSONException
                    // skips both steps.
                    String errors = result.get("errors").toString();
                    Toast.makeText(getActivity(), errors, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            } else {
                // A failed reply to either request lists the server's errors in a dialog and
                // leaves the form in place.
                String errors = "The following errors were reported: \n";
                errors = errors.concat(result.get("errors").toString());
                DialogHelper.showDialog(errors, getActivity());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
