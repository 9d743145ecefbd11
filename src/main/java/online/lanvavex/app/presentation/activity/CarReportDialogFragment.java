/*
 * Shows a full-screen dialog where the user reports a car's condition across three swipeable
 * pages: damage switches, a gallery of up to five damage photos, and a free-text comment. Each
 * switch, text edit, photo and button press goes to the injected CarReportPresenter, which calls
 * back through the CarReportView methods to refresh the photo list, the no-photos hint and the
 * photo counter. The ObjectInspect observable must be assigned before the view is created, and its
 * values drive a counter label for as long as the view exists. Photos come from a camera chooser
 * whose output file URI is held in a static field until onActivityResult hands it to the
 * presenter. Closing or cancelling notifies the rate-selection delegate, which must be set
 * beforehand.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.data.ObjectInspect;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.CarReportPresenter;
import online.lanvavex.app.presentation.view.CarReportView;
import online.lanvavex.app.utils.ImageUtils;
import online.lanvavex.app.utils.KotlinUtils;

public class CarReportDialogFragment extends LanvaVexMvpAppCompatDialogFragment implements CarReportView {
	/**
	 * Receives onCLoseRate when the close button is pressed or the dialog is cancelled; both paths
	 * call it without a null check, so it must be set before the user can close the dialog.
	 */
	private RateSelectDialogFragment.RateSelectCallback mDelegate;
	public void setDelegate(RateSelectDialogFragment.RateSelectCallback mDelegate) {
		this.mDelegate = mDelegate;
	}
	/**
	 * Subscribed in onViewCreated, so it must be assigned before the view is created; an instance
	 * without it dismisses itself in onCreateView.
	 */
	private Observable<ObjectInspect> observable = null;
	private TextView timerInspect = null;
	/**
	 * Holds the subscription made in onViewCreated; onDestroyView clears it rather than disposing
	 * it, so the same container can take a new subscription if the view is created again.
	 */
	private CompositeDisposable viewCreatedDisposable = new CompositeDisposable();

	/**
	 * Lets the gallery adapter report a removed photo so the fragment can scroll and refresh the
	 * counter; the fragment's own implementation leaves takePhoto empty.
	 */
	public interface RemovePhotoCallback {
		void removePhoto(int position);
		void takePhoto();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Android only accepts a window feature request before content is set, so it is made here
		// on the freshly built dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public static class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.PhotoViewHolder> {

		/**
		 * Held by reference, not copied, so removals in deleteItem change whatever list was passed
		 * in.
		 */
		List<Uri> mDamagePhotos;
		RemovePhotoCallback removePhotoCallback;

		PhotoRecyclerViewAdapter(List<Uri> photoList) {
			mDamagePhotos = photoList;
		}

		@Override
		public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_damages_gallery_photo_item, parent, false);
			return new PhotoViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
			Uri fileUri = mDamagePhotos.get(position);
			Glide.with(holder.mImageView).load(fileUri).into(holder.mImageView);

			// The tag stores the item position offset by 1200
			holder.mImageRemovePhoto.setTag(1200 + position);

			holder.mImageRemovePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Subtracting the same offset recovers the position stored at bind time, e.g.
					// a tag of 1202 gives position 2; each rebind refreshes the tag.
					deleteItem((Integer) view.getTag() - 1200);
				}
			});
		}

		private void deleteItem(int position) {
			mDamagePhotos.remove(position);
			notifyItemRemoved(position);
			// Rebinds every holder from the removed position onward so their tags match their
			// shifted positions; without it a later delete would use a stale position.
			notifyItemRangeChanged(position, mDamagePhotos.size());
			// Called with no null check, so removePhotoCallback must be set before any delete
			// button can be pressed; initGalleryPage sets it right after building the adapter.
			removePhotoCallback.removePhoto(position);

		}

		@Override
		public int getItemCount() {
			return mDamagePhotos.size();
		}

		void setDataSet(List<Uri> photoList) {
			mDamagePhotos = photoList;
		}

		static class PhotoViewHolder extends RecyclerView.ViewHolder {
			ImageView mImageView;
			ImageView mImageRemovePhoto;

			PhotoViewHolder(View itemView) {
				super(itemView);
				mImageView = itemView.findViewById(R.id.imageViewPhoto);
				mImageRemovePhoto = itemView.findViewById(R.id.button_delete_photo);

			}
		}
	}

	/**
	 * Serves three fixed pages built once by the init methods. It adds and removes those same
	 * views instead of inflating on demand, so switch states and comment text survive paging.
	 */
	private class ReportPageAdapter extends PagerAdapter {
		int pages = 3;
		Context mContext;
		LayoutInflater mLayoutInflater;

		ReportPageAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return pages;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			switch (position) {
				case 0:
					container.addView(mPageDescription);
					return mPageDescription;
				case 1:
					container.addView(mPageGallery);
					return mPageGallery;
				case 2:
					container.addView(mPageComment);
					return mPageComment;
				default:
					throw new IllegalStateException(getClass().getSimpleName() + "Unexpected page position");
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.car_report_description_page_title);
				case 1:
					return getString(R.string.car_report_gallery_page_title);
				case 2:
					return getString(R.string.car_report_comment_page_title);
				default:
					throw new IllegalStateException(getClass().getSimpleName() + "Unexpected page position");
			}
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}


	}

	/**
	 * onAttach requires the host context to implement this; the fragment itself never calls it.
	 */
	public interface CarReportInteractionListener {
		void setCarProblems(CarCondition carCondition, List<Uri> photoList);
	}

	private View mPageDescription;
	private View mPageGallery;
	private View mPageComment;

	private EditText mComment;

	private RecyclerView mDamagePhotosRecyclerView;
	private PhotoRecyclerViewAdapter mDamagesPhotoRecyclerViewAdapter;

	private ViewPager mReportViewPager;
	private ImageView mNoPhotosMessage;
	private Button mTakePhotoButton;

	private static final int REQUEST_WRITE_STORAGE_PERMISSION = 0;
	private static final int REQUEST_IMAGE_CAPTURE = 0;

	/**
	 * Static, so the output URI of the latest capture request is shared by all instances and
	 * outlives a recreated fragment in the same process.
	 */
	private static @Nullable
	Uri mOutputFileUri;

	@InjectPresenter
	@Inject
	CarReportPresenter mCarReportPresenter;

	@ProvidePresenter
	@Nullable
	CarReportPresenter provideCarReportPresenter() {
		// Moxy calls this to create the presenter, which comes from the car-report component of
		// the app-wide injector.
		return Injector.getInstance().provideCarReportComponent().getCarReportPresenter();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// An instance without the observable, such as one recreated after a configuration change,
		// dismisses itself; with no view returned, onViewCreated does not run.
		if (observable == null) {
			dismiss();
			return null;
		}
		if (getDialog() != null) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return inflater.inflate(R.layout.car_report_fragment, container);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		if (null != dialog) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		mReportViewPager = view.findViewById(R.id.view_pager);
		ReportPageAdapter pageAdapter = new ReportPageAdapter(getContext());
		mReportViewPager.setAdapter(pageAdapter);
		mReportViewPager.setCurrentItem(0);
		mReportViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page 1 is the gallery; switching to it hides any keyboard the comment field
				// opened.
				if (position == 1) {
					InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mComment.getWindowToken(),0);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// initCommentPage must run before initDescriptionPage, which looks up the comment field
		// inside mPageComment; initGalleryPage must run before any presenter callback touches the
		// adapter or the photo button.
		initCommentPage();
		initDescriptionPage();
		initGalleryPage();

		this.timerInspect = view.findViewById(R.id.user_count);
		this.timerInspect.setVisibility(View.VISIBLE);
		// For type 0 the total picks the string: 1 uses inspect_lost_timer_1, 2 to 4 (e.g. 3) use
		// inspect_lost_timer_4, and 0 or 5 and above use inspect_lost_timer. Any other type hides
		// the label. The getView check skips values that arrive after the view is gone.
		this.viewCreatedDisposable.add(this.observable.subscribe(value -> {

					if (this.timerInspect != null && getView() != null) {
						if (value.getType() == 0) {
							if (value.getTotal() == 1)
								this.timerInspect.setText(String.format(getString(R.string.inspect_lost_timer_1), String.valueOf(value.getTotal())));
							else if (value.getTotal() > 1 && value.getTotal() < 5)
								this.timerInspect.setText(String.format(getString(R.string.inspect_lost_timer_4), String.valueOf(value.getTotal())));
							else
								this.timerInspect.setText(String.format(getString(R.string.inspect_lost_timer), String.valueOf(value.getTotal())));
						}else{
							this.timerInspect.setVisibility(View.GONE);
						}
					}
				}
		));


		TabLayout tabLayout = view.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(mReportViewPager);

		view.findViewById(R.id.close_button).setOnClickListener(button -> {
					mDelegate.onCLoseRate();
					dismiss();
				}
		);
		Button reportButton = view.findViewById(R.id.report_button);
		// The presenter is told first, then the dialog closes; the matching view callbacks
		// reportCarProblems and reportCancelCarProblems do nothing here.
		reportButton.setOnClickListener(button -> {
			mCarReportPresenter.onReportCarProblemsClick();
			dismiss();
		});

		Button reportCancelButton = view.findViewById(R.id.report_cancel_button);
		reportCancelButton.setOnClickListener(button -> {
			mCarReportPresenter.reportCancelCarProblems();
			dismiss();
		});

	}

	private void initDescriptionPage() {
		mPageDescription = LayoutInflater.from(getContext()).inflate(R.layout.car_report_page_description, mReportViewPager, false);

		SwitchCompat bodyIsDamagedSwitch = mPageDescription.findViewById(R.id.body_is_damaged_switch);
		// Each switch forwards its new state straight to the presenter; the fragment keeps no copy
		// of the description.
		bodyIsDamagedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mCarReportPresenter.onIsCarBodyDamagedChange(isChecked));

		SwitchCompat dirtySwitch = mPageDescription.findViewById(R.id.dirty_switch);
		dirtySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mCarReportPresenter.onCarIsDirtyChange(isChecked));

		SwitchCompat tireIsFlatSwitch = mPageDescription.findViewById(R.id.tire_is_flat_switch);
		tireIsFlatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mCarReportPresenter.onTireIsFlatChange(isChecked));

		SwitchCompat brokenWindowSwitch = mPageDescription.findViewById(R.id.broken_window_switch);
		brokenWindowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mCarReportPresenter.onIsBrokenWindowChange(isChecked));

		// The comment field lives on the comment page, which is why that page has to be inflated
		// first.
		mComment = mPageComment.findViewById(R.id.comment_text);
		mComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Sends the whole current text on every change, so the presenter always holds the
				// latest comment.
				mCarReportPresenter.onCommentChange(charSequence.toString());
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});


	}

	private void initGalleryPage() {
		mPageGallery = LayoutInflater.from(getContext()).inflate(R.layout.car_report_page_gallery, mReportViewPager, false);

		mDamagePhotosRecyclerView = mPageGallery.findViewById(R.id.photo_recycler);

		mDamagesPhotoRecyclerViewAdapter = new PhotoRecyclerViewAdapter(new ArrayList<>());
		mDamagesPhotoRecyclerViewAdapter.removePhotoCallback = new RemovePhotoCallback() {
			@Override
			public void removePhoto(int position) {
				// After removing position p the list scrolls to p - 1 to keep a neighbour in view;
				// removing position 0 needs no scroll.
				if (position > 0) {
					mDamagePhotosRecyclerView.scrollToPosition(position - 1);
				}
				// The count is read back from the presenter. For example, removing one of five
				// photos shows 4 and re-enables the button that updatePhotosList disabled.
				mTakePhotoButton.setText(getString(R.string.take_photo_of_damages) + " (" + mCarReportPresenter.getImageCount() + " из 5)");


				if (mCarReportPresenter.getImageCount() < 5) {
					mTakePhotoButton.setEnabled(true);
				}
			}

			@Override
			public void takePhoto() {

			}
		};
		mDamagePhotosRecyclerView.setAdapter(mDamagesPhotoRecyclerViewAdapter);

		mNoPhotosMessage = mPageGallery.findViewById(R.id.no_photo_message);
		mTakePhotoButton = mPageGallery.findViewById(R.id.take_photo_button);

		// Both the empty-gallery image and the button start a capture.
		mNoPhotosMessage.setOnClickListener(v -> takePicture());

		mTakePhotoButton.setText(getString(R.string.take_photo_of_damages) + " (0 из 5)");
		mTakePhotoButton.setOnClickListener(v -> takePicture());
	}

	private void initCommentPage() {
		mPageComment = LayoutInflater.from(getContext()).inflate(R.layout.car_report_page_comment, mReportViewPager, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// requireDialog throws if there is no dialog. The window is forced to full screen again,
		// and presenter.onAttach runs on every resume, not only the first.
		Dialog dialog = requireDialog();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mCarReportPresenter.onAttach();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Fails fast when the host context does not implement the listener interface.
		if (!(context instanceof CarReportInteractionListener)) {
			throw new RuntimeException("Parent activity must implement CarReportInteractionListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mDelegate.onCLoseRate();
		super.onCancel(dialog);
	}

	@Override
	public void reportCarProblems(@NonNull CarCondition carCondition) {
	}

	@Override
	public void reportCancelCarProblems(@NonNull CarCondition carCondition) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_CAPTURE) {
				// Without a returned image URI the photo was written to mOutputFileUri by the camera
				final boolean isCamera;
				// A missing intent or data URI means the camera wrote to the EXTRA_OUTPUT file.
				// With a data URI, only an explicit ACTION_IMAGE_CAPTURE action counts as camera,
				// and a data URI with no action is used directly.
				if (data == null || data.getData() == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				final Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = mOutputFileUri;
				} else {
					selectedImageUri = data.getData();
				}
				// mOutputFileUri is nullable, so the presenter can receive null here.
				mCarReportPresenter.onPictureTaken(selectedImageUri);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only a grant of the first requested permission for this request code retries the
		// capture; a denial gets only the superclass handling.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
			takePicture();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	public void setUpPhotoList(List<Uri> photoList) {
		// Adopts the passed list by reference, so later deleteItem removals act on that same list.
		mDamagesPhotoRecyclerViewAdapter.setDataSet(photoList);
		mDamagesPhotoRecyclerViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void updatePhotosList(int imageCount) {
		// Assumes the new photo was appended: with imageCount 3, index 2 is announced and scrolled
		// to. At five photos the button is disabled, matching the limit in takePicture.
		if (imageCount > 0) {
			mDamagesPhotoRecyclerViewAdapter.notifyItemInserted(imageCount - 1);
			mDamagePhotosRecyclerView.scrollToPosition(imageCount - 1);
		}

		mTakePhotoButton.setText(getString(R.string.take_photo_of_damages) + " (" + mCarReportPresenter.getImageCount() + " из 5)");

		if (mCarReportPresenter.getImageCount() == 5) {
			mTakePhotoButton.setEnabled(false);
		}

	}


	@Override
	public void showNoPhotosMessage(boolean show) {
		if (show) {
			mNoPhotosMessage.setVisibility(View.VISIBLE);
		} else {
			mNoPhotosMessage.setVisibility(View.GONE);
		}
	}


	private void takePicture() {
		// At the five-photo limit only an alert is shown. Otherwise a new JPEG file is created and
		// exposed through a FileProvider URI on API 24 and later, where plain file URIs cannot be
		// passed to other apps, and as a file URI below that.
		if (mCarReportPresenter.getImageCount() == 5) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setMessage(getString(R.string.count_image_photo_rent));
			builder.setPositiveButton("OK", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			try {
				File file = Injector.getInstance().provideApplicationComponent().getImageUtils().createFile(ImageUtils.FileType.JPEG).getAbsoluteFile();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mOutputFileUri = KotlinUtils.INSTANCE.getFileProviderUri(file);
				} else {
					mOutputFileUri = Uri.fromFile(file);
				}
			} catch (IOException e) {
				// If the file cannot be created, a toast is shown and no capture starts.
				Toast.makeText(getContext(), "Error occurred while creating the File", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
			// Wrapping the request in a chooser lets the user pick which app handles it; the
			// result comes back under REQUEST_IMAGE_CAPTURE.
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.pick_photo_intent_title));
			startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
		}
	}



	@Override
    public void onDestroyView() {
        // Drops the observable subscription before the view goes away, so no further value reaches
        // the destroyed label.
        this.viewCreatedDisposable.clear();
        super.onDestroyView();
    }

}
