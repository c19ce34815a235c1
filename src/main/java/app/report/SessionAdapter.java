/*
 * Shows assessment sessions in a RecyclerView, one inflated row per session with its form name,
 * start time and supervisor. Each row's submit button carries its session as the view tag, and a
 * click starts a ReportTask for that session with the adapter's activity.
 */
package app.report;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;

import java.util.ArrayList;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder>
{

    Activity activity;
    private ArrayList<AssessmentSession> sessions;

    public SessionAdapter(Activity activity, ArrayList<AssessmentSession> sessions)
    {
        this.activity = activity;
        // The list is kept by reference, so later changes to it need a notify call on the adapter
        // before rows update.
        this.sessions = sessions;
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder holder, int position)
    {
        AssessmentSession session = sessions.get(position);


        holder.nameText.setText(session.getFormName());
        holder.dateText.setText(session.getStartTime());
        holder.supervisorText.setText(session.getSupervisor_name());
        // The tag is reset on every bind, so a recycled row's button always refers to the session
        // now shown in it, not one it held before.
        holder.submitButton.setTag(session);

        holder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AssessmentSession session = (AssessmentSession) v.getTag();
                new ReportTask(activity, session).execute();
            }
        });
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it; RecyclerView adds it itself.
        View v = inflater.inflate(R.layout.item_restore_assessment, parent,false);
        return new SessionViewHolder(v);
    }

    @Override
    public int getItemCount()
    {
        return sessions.size();
    }

    public class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView supervisorText;
        Button submitButton;
        public SessionViewHolder(View itemView)
        {
            super(itemView);
            nameText = itemView.findViewById(R.id.assessmentNameText);
            dateText = itemView.findViewById(R.id.dateTextView);
            supervisorText = itemView.findViewById(R.id.supervisorTextView);
            submitButton = itemView.findViewById(R.id.submitTextView);
        }
    }
}
