package de.dn.synapse.llmgateway;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Das LLM-Gateway: ein Container mit dem Gateway wird über den {@link Deployer} verwaltet,
 * ein Weiterleiter-Dienst reicht die Anfragen der Clients an den laufenden Container durch.
 */
public final class LlmGatewayModule implements SynapseModule {

	private ScheduledFuture<?> timer;

	@Override
	public void start(ModuleContext context) {
		Kernel kernel = context.kernel();
		GatewaySettings settings = new GatewaySettings(kernel.registry());
		Forwarder.Switch target = new Forwarder.Switch();
		Deployer deployer = new Deployer(settings, target, context::log);

		// Der Weiterleiter läuft als eigener Dienst.
		context.service(new ServiceDefinition("llm-gateway",
				"LLM-Gateway: nimmt Anfragen der Clients an und reicht sie an den laufenden Gateway-Container weiter",
				() -> new Forwarder(target, settings), true));

		DesktopRoute route = new DesktopRoute(kernel, settings, target, context::log);
		// A failing route is only logged; module start continues without it.
		String problem = route.apply();
		if (problem != null) {
			context.log(problem);
		}
		context.onStop(route::close);

		context.shellCommand(new LlmGatewayCommand(deployer, settings, route).command());
		context.installApp(new LlmGatewayApp(deployer, settings, route));

		// Den Weiterleiter starten, wenn er nicht läuft; laufende Container wieder anschließen.
		if (kernel.processes().serviceProcess("llm-gateway").map(p -> !p.state().alive()).orElse(true)) {
			try {
				kernel.processes().startService("llm-gateway");
			} catch (RuntimeException e) {
				context.log("Weiterleiter nicht gestartet: " + e.getMessage());
			}
		}
		// Attaching to running containers runs on a worker so module start does not wait on
		// Docker.
		kernel.workers().submit(deployer::attach);

		// Automatische Aktualisierung alle 'autoUpdateMinutes' Minuten (0 = aus).
		long[] lastCheck = {System.currentTimeMillis()};
		// The timer ticks every minute and rereads the setting each time, so changes to
		// autoUpdateMinutes apply without a restart.
		timer = kernel.scheduler().scheduleWithFixedDelay(() -> {
			int minutes = settings.number("autoUpdateMinutes");
			if (minutes <= 0 || System.currentTimeMillis() - lastCheck[0] < minutes * 60000L) {
				return;
			}
			lastCheck[0] = System.currentTimeMillis();
			try {
				String result = deployer.update(false, line -> {});
				// Results starting with "Fassung" are not logged; all others are.
				if (!result.startsWith("Fassung")) {
					context.log(result);
				}
			} catch (Exception e) {
				context.log("Automatische Aktualisierung: " + e.getMessage());
			}
		}, 1, 1, TimeUnit.MINUTES);
		// cancel(false) lets an update that is already running finish.
		context.onStop(() -> timer.cancel(false));
	}

}
